/*
 * Builds the factory provider of a database product. The product factories are found once, on
 * first use, by scanning the package com.pelvovex.service.watchDogs.product for classes tagged
 * with @Product; each is then created through its (DataSource) or (DataSource, List<FieldRule>)
 * constructor. The one-argument forms detect the product type from the data source itself.
 */
package com.pelvovex.service.watchDogs.data.common.provider;

import com.pelvovex.service.watchDogs.common.annotation.Product;
import com.pelvovex.service.watchDogs.common.type.ProductTypeEnum;
import com.pelvovex.service.watchDogs.common.util.DatabaseAwareUtils;
import com.pelvovex.service.watchDogs.data.entity.FieldRule;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 数据库产品提供者工厂
 */
public final class ProductProviderFactory {

    private static final Logger log = LoggerFactory.getLogger(ProductProviderFactory.class);

    /**
     * 产品工厂类所在的包
     */
    private static final String PRODUCT_BASE_PACKAGE = "com.pelvovex.service.watchDogs.product";

    /**
     * Maps each product type to its factory class. It is set once by the first scan and never
     * changed after that. It is volatile so that a thread passing the unlocked null check in
     * getProductProviderMap also sees the fully built map.
     */
    private static volatile Map<ProductTypeEnum, Class<? extends ProductFactoryProvider>> productProviderMap;

    private ProductProviderFactory() {
    }

    /**
     * 根据数据源自动识别产品类型并创建工厂提供者
     */
    public static ProductFactoryProvider newProvider(DataSource dataSource) {
        // The type is detected here, and the call goes on to the (type, DataSource) form. That
        // form needs a public constructor taking only a DataSource, because getConstructor finds
        // public constructors only.
        return newProvider(DatabaseAwareUtils.getProductTypeByDataSource(dataSource), dataSource);
    }

    /**
     * 根据数据源自动识别产品类型，并带字段转换规则创建工厂提供者
     */
    public static ProductFactoryProvider newProvider(DataSource dataSource, List<FieldRule> fieldRules) {
        // The type is detected from the data source, and the field rules go to a public
        // (DataSource, List) constructor. A class without that constructor fails with
        // NoSuchMethodException, which is rethrown as a RuntimeException naming the product type.
        ProductTypeEnum productType = DatabaseAwareUtils.getProductTypeByDataSource(dataSource);
        Class<? extends ProductFactoryProvider> clazz = getProviderClass(productType);
        try {
            Constructor<? extends ProductFactoryProvider> constructor = clazz.getConstructor(DataSource.class, List.class);
            return constructor.newInstance(dataSource, fieldRules);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("创建数据库产品[" + productType + "]的工厂提供者失败", e);
        }
    }

    /**
     * 根据指定的产品类型创建工厂提供者
     */
    public static ProductFactoryProvider newProvider(ProductTypeEnum productType, DataSource dataSource) {
        Class<? extends ProductFactoryProvider> clazz = getProviderClass(productType);
        try {
            Constructor<? extends ProductFactoryProvider> constructor = clazz.getConstructor(DataSource.class);
            return constructor.newInstance(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("创建数据库产品[" + productType + "]的工厂提供者失败", e);
        }
    }

    private static Class<? extends ProductFactoryProvider> getProviderClass(ProductTypeEnum productType) {
        if (productType == null) {
            throw new IllegalArgumentException("无法识别的数据库产品类型");
        }
        Class<? extends ProductFactoryProvider> clazz = getProductProviderMap().get(productType);
        if (clazz == null) {
            throw new UnsupportedOperationException("暂不支持的数据库产品类型：" + productType);
        }
        return clazz;
    }

    private static Map<ProductTypeEnum, Class<? extends ProductFactoryProvider>> getProductProviderMap() {
        // This is double-checked locking. The outer check skips the lock once the map is set. The
        // inner check stops a thread that waited on the lock from scanning a second time.
        if (productProviderMap == null) {
            synchronized (ProductProviderFactory.class) {
                if (productProviderMap == null) {
                    productProviderMap = scanProductProviders();
                }
            }
        }
        return productProviderMap;
    }

    /**
     * 扫描所有带@Product注解的工厂提供者类
     */
    @SuppressWarnings("unchecked")
    private static Map<ProductTypeEnum, Class<? extends ProductFactoryProvider>> scanProductProviders() {
        Map<ProductTypeEnum, Class<? extends ProductFactoryProvider>> map = new EnumMap<>(ProductTypeEnum.class);
        // Passing false turns off the default stereotype filters, so only the @Product filter
        // added below selects candidate classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Product.class));
        ClassLoader classLoader = ProductProviderFactory.class.getClassLoader();
        for (BeanDefinition beanDefinition : scanner.findCandidateComponents(PRODUCT_BASE_PACKAGE)) {
            String className = beanDefinition.getBeanClassName();
            try {
                Class<?> clazz = ClassUtils.forName(className, classLoader);
                // Tagged classes that do not implement ProductFactoryProvider, or that are
                // abstract, are skipped. This keeps the unchecked cast below valid and means
                // newInstance never meets an abstract class.
                if (!ProductFactoryProvider.class.isAssignableFrom(clazz) || Modifier.isAbstract(clazz.getModifiers())) {
                    continue;
                }
                ProductTypeEnum type = clazz.getAnnotation(Product.class).value();
                // When two classes carry the same product type, the one found later in scan order
                // replaces the earlier one, and a warning names both.
                Class<? extends ProductFactoryProvider> old = map.put(type, (Class<? extends ProductFactoryProvider>) clazz);
                if (old != null && old != clazz) {
                    log.warn("数据库产品[{}]存在多个工厂提供者：{}，{}，使用后者", type, old.getName(), className);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                // A class that fails to load is logged and skipped, so the other products still
                // register. Its product type then counts as unsupported.
                log.error("加载数据库产品工厂提供者[{}]失败", className, e);
            }
        }
        log.info("已加载数据库产品工厂提供者：{}", map.keySet());
        // The map is made unmodifiable, so the shared map cannot be altered after it is published.
        return Collections.unmodifiableMap(map);
    }
}
