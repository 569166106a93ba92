package com.tds.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class whose name and members must survive code shrinking.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Keep {
}
