/*
 * Builds the full set of backup options by copying every constant of the BackupEnum Way, Engine,
 * Plan and Level enums into four lists of small builder-made records. Constructing the object is
 * all a caller needs to do. The lists are filled once here, and the Lombok setters can replace
 * them later.
 */
package com.pelvovex.service.watchDogs.data.vo.hippo.job;

import com.pelvovex.service.watchDogs.common.type.BackupEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

@Setter
@Getter
@ToString
@EqualsAndHashCode
public class HiJobEnumVO {

    private List<Way> wayList;

    private List<Engine> engineList;

    private List<Plan> planList;

    private List<Level> levelList;

    /**
     * Each loop walks values(), so list order matches enum declaration order with exactly one
     * entry per constant. Two fresh instances compare equal because the nested records also use
     * field-wise equality.
     */
    public HiJobEnumVO() {
        this.wayList = new ArrayList<>();
        this.engineList = new ArrayList<>();
        this.planList = new ArrayList<>();
        this.levelList = new ArrayList<>();
        for (BackupEnum.Way way : BackupEnum.Way.values()) {
            this.wayList.add(Way.builder().code(way.getCode()).name(way.getName()).restoreName(way.getRestoreName()).build());
        }
        for (BackupEnum.Engine engine : BackupEnum.Engine.values()) {
            // Engine entries copy only the name, while the other three lists also copy code and
            // restoreName.
            this.engineList.add(Engine.builder().name(engine.getName()).build());
        }
        for (BackupEnum.Plan plan : BackupEnum.Plan.values()) {
            this.planList.add(Plan.builder().code(plan.getCode()).name(plan.getName()).restoreName(plan.getRestoreName()).build());
        }
        for (BackupEnum.Level level : BackupEnum.Level.values()) {
            this.levelList.add(Level.builder().code(level.getCode()).name(level.getName()).restoreName(level.getRestoreName()).build());
        }
    }

    /**
     * Way, Plan and Level have identical fields but stay separate types, one for each source enum.
     */
    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    static class Way {

        private Integer code;

        private String name;

        private String restoreName;

    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    static class Engine {

        private String name;

    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    static class Plan {

        private Integer code;

        private String name;

        private String restoreName;

    }

    @Data
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    static class Level {

        private Integer code;

        private String name;

        private String restoreName;

    }


}
