/*
 * Spring runs this after startup, ordered 3 among runners, to create the main, HO and check thread
 * pools in that order.
 */
package com.pelvovex.service.watchDogs.service.config.thread;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(3)
@Slf4j
public class ThreadConfig implements ApplicationRunner {

    @Override
    public void run(ApplicationArguments args) throws Exception {
        ThreadMainPool.init();
        ThreadHOPool.init();
        ThreadCheckPool.init();
    }
}
