// Stand-in for the uni-app host's SDK, which no registry serves: written from MainModule's use only.
// The host calls the methods that carry it from JS, on its UI thread when uiThread is true.
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    boolean uiThread() default true;
}
