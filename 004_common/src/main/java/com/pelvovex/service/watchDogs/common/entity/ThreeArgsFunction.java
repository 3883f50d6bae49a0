/*
 * Functional interface mapping one U to an R; andThen composes a Function applied to that result
 * and rejects a null function immediately.
 */
package com.pelvovex.service.watchDogs.common.entity;

import java.util.Objects;
import java.util.function.Function;

/**
 * @param <U> 参数类型
 * @param <R> 结果类型
 */

@FunctionalInterface
public interface ThreeArgsFunction<U,R> {
    /**
     * 进行操作
     * @param u 参数
     * @return 结果
     */
    R apply(U u);


    default <T> ThreeArgsFunction<U,T> andThen(Function<? super R,? extends T> after){
        Objects.requireNonNull(after);
        return (U u)->after.apply(apply(u));

    }


}
