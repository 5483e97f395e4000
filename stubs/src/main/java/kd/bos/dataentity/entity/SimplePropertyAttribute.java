// Stand-in for the host platform's @SimplePropertyAttribute: marks a metadata or mapped property; read by the stand-in serializers and ORM.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
	String name() default ""; String alias() default ""; int dbType() default 0; boolean isPrimaryKey() default false; boolean isDbIgnore() default false;
}
