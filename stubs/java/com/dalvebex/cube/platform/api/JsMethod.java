// Stand-in for the Cube engine's marker of component methods callable from JS.
package com.dalvebex.cube.platform.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsMethod {
    boolean uiThread() default false;
}
