/*
 * Turns a response's parameter map into an entity by reflection, so the server's parameter names
 * serve as the entity's field names.
 */
package net.galvelix.sotp.entity;

import java.lang.reflect.Field;
import java.util.Map;

public class EntityUtils {
	/**
	 * 用应答参数填充实体中同名的字段，参数名中的 '-' 按 '_' 读
	 */
	public static Object getObject(Response res, Class<?> clazz) {
		try {
			Object entity = clazz.getDeclaredConstructor().newInstance();
			for (Map.Entry<String, Object> p : res.getParams().entrySet()) {
				Field field;
				try {
					field = clazz.getDeclaredField(p.getKey().replace('-', '_'));
				} catch (NoSuchFieldException e) {
					continue;
				}
				Object value = p.getValue();
				// Only Long/long and Integer/int fields get a converted number, because a boxed
				// Integer cannot be stored in a Long field. Other numbers pass as they came, and a
				// type mismatch in field.set throws IllegalArgumentException, which is not caught
				// below.
				if (value instanceof Number) {
					Class<?> type = field.getType();
					Number n = (Number) value;
					value = type == Long.class || type == long.class ? (Object) n.longValue()
							: type == Integer.class || type == int.class ? (Object) n.intValue() : value;
				}
				field.setAccessible(true);
				field.set(entity, value);
			}
			return entity;
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(clazz.getName(), e);
		}
	}
}
