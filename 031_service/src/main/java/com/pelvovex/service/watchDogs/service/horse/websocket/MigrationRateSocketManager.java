/*
 * Keeps a two-way index between WebSocket sessions and the migration-rate task IDs they follow, so
 * pushes for a task can find its sessions and a closing session can be cleared from every task in
 * one pass. subscribe fills both maps, and removeSession walks the session's own task set to undo
 * them. When a task loses its last session, removeSession asks the migration manager to stop that
 * task's pushing.
 */
package com.pelvovex.service.watchDogs.service.horse.websocket;

import com.pelvovex.service.watchDogs.common.entity.websocket.PushParam;
import com.pelvovex.service.watchDogs.common.entity.websocket.SocketMigrationRateReq;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRate;
import com.pelvovex.service.watchDogs.service.horse.core.MigrationRateManager;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.websocket.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MigrationRateSocketManager {

    // 任务ID到会话集合的映射
    private final Map<Long, Set<Session>> taskSessionMap = new ConcurrentHashMap<>();
    // 会话到任务ID集合的映射（用于快速清理）
    private final Map<Session, Set<Long>> sessionTasksMap = new ConcurrentHashMap<>();

    @Autowired
    private MigrationRateManager migrationRateManager;

    /**
     * 订阅任务迁移速度
     *
     * @param session
     * @param pushParam
     */
    public void subscribe(Session session, PushParam<SocketMigrationRateReq> pushParam) {
        SocketMigrationRateReq req = pushParam.getData();
        if (req != null) {
            // A request without a data body subscribes nothing.
            subscribe(session, req.getJobTmpTaskId());
        }
    }

    /**
     * 订阅任务
     */
    public void subscribe(Session session, Long taskId) {
        // 添加到任务-会话映射
        taskSessionMap.computeIfAbsent(taskId,
                k -> new CopyOnWriteArraySet<>()).add(session);
        // 添加到会话-任务映射
        sessionTasksMap.computeIfAbsent(session,
                k -> new CopyOnWriteArraySet<>()).add(taskId);

    }

    /**
     * 移除会话的所有订阅
     */
    public void removeSession(Session session) {
        Set<Long> tasks = sessionTasksMap.get(session);
        if (tasks != null) {
            for (Long taskId : tasks) {
                Set<Session> sessions = taskSessionMap.get(taskId);
                if (sessions != null) {
                    sessions.remove(session);
                    // Only the last departing session stops the push: with two sessions on task 7,
                    // closing one leaves the other subscribed and the push running.
                    if (sessions.isEmpty()) {
                        taskSessionMap.remove(taskId);
                        // 通知迁移管理器停止任务
                        MigrationRate migrationRate = migrationRateManager.getMigrationRate(taskId);
                        if (migrationRate != null) {
                            migrationRate.stopPush();
                        }
                    }
                }
            }
            sessionTasksMap.remove(session);
        }
    }

    /**
     * 获取订阅特定任务的会话
     */
    public Set<Session> getSubscribedSessions(Long taskId) {
        // An unknown task gets a fresh empty set that is not stored, so adding to that set
        // subscribes nothing.
        return taskSessionMap.getOrDefault(taskId, new CopyOnWriteArraySet<>());
    }
}
