/*
 * Pairs a URL with a graSession string; Lombok generates accessors and equality.
 */
package com.pelvovex.service.watchDogs.data.vo.rabbit.prometheus;

import lombok.Data;

@Data
public class GraSessionUrlVO {
    private String url;
    private String graSession;
}
