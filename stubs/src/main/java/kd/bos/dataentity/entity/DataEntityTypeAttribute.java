// Stand-in for the host platform's @DataEntityTypeAttribute: names the table an annotated class maps to.
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DataEntityTypeAttribute {
	String tableName() default "";

	String dbRouteKey() default "";
}
