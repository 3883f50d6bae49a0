/*
 * Copies three optional command-line switches into static fields on AppConstant and then starts
 * the Spring Boot application with the untouched argument array. Any switch that is not given
 * keeps the value "default", or "false" for streamIf.
 */
package com.pelvovex.service.watchDogs;

import com.pelvovex.service.watchDogs.common.constant.AppConstant;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.socket.config.annotation.EnableWebSocket;

@ComponentScan(value = {"com.pelvovex.service.watchDogs"})
@SpringBootApplication
@EnableWebSocket
@EnableScheduling
@EnableAsync
public class WatchDogsApplication {

	public static void main(String[] args) {
		String projectType = "default";
		String debugType = "default";
		String streamIf = "false";
		for (String str : args) {
			if(str.startsWith("--project.type=")) {
				// Only the text between the first and second "=" is kept. For example,
				// "--project.type=a=b" yields "a".
				projectType = str.split("=", -1)[1];
			}
			if(str.startsWith("--debug.type=")) {
				debugType = str.split("=", -1)[1];
			}
			if (str.startsWith("--streamIf=")) {
				streamIf = str.split("=", -1)[1];
			}
		}
		// The fields are assigned only once the whole argument array has been scanned, so when a
		// switch is repeated the last occurrence wins.
		AppConstant.PROJECT_TYPE = projectType;
		AppConstant.DEBUG_TYPE = debugType;
		AppConstant.STREAM_IF = streamIf;
		// 先设项目类型再启动：ApplicationReadyEvent 时的集群调度初始化要读到它
		SpringApplication.run(WatchDogsApplication.class, args);
	}

}
