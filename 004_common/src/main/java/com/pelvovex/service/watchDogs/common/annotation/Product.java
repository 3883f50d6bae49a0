/*
 * Runtime-retained annotation for classes and other types that tags a type with one
 * ProductTypeEnum value, which reflection reads back via getAnnotation(Product.class).value().
 */
package com.pelvovex.service.watchDogs.common.annotation;

import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Product {
    ProductTypeEnum value();
}
