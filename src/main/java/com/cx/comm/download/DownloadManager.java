package com.cx.comm.download;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.xutils.common.task.PriorityExecutor;

/**
 * Tracks tasks per "where" group. Tasks are held weakly, so a task the callers drop can be
 * collected and then simply stops being found.
 */
public class DownloadManager implements DownloadTask.OnDownloadListenerForManager {

    private static volatile DownloadManager instance;

    private static final int MAX_DOWNLOAD_THREAD = 3;
    /**
     * At most three downloads run at once. The rest wait in this executor.
     */
    private final Executor executor = new PriorityExecutor(MAX_DOWNLOAD_THREAD,true);

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Each group's list is created on first use and never removed from the map.
     */
    private Map<String, List<WeakReference<DownloadTask>>> taskWrefListMap = new HashMap<>();


    /**
     * 私有构造函数
     */
    private DownloadManager() {
    }

    /**
     * Even a plain lookup of an unknown group adds an empty list for it.
     */
    private List<WeakReference<DownloadTask>> getTaskWrefList(String where) {
        List<WeakReference<DownloadTask>> taskWrefList = taskWrefListMap.get(where);
        if (taskWrefList == null) {
            taskWrefList = new ArrayList<>();
            taskWrefListMap.put(where, taskWrefList);
        }
        return taskWrefList;
    }

    public void addTask(String where, DownloadTask task) {
        // Stops any running task with the same key first, so each group holds at most one task per
        // key.
        stopTask(where, task.getKey());
        getTaskWrefList(where).add(new WeakReference<>(task));
        task.start(executor, this);
    }

    public void deleteTask(String where, String key) {
        List<WeakReference<DownloadTask>> taskWrefList = getTaskWrefList(where);
        for (WeakReference<DownloadTask> taskWref : taskWrefList) {
            DownloadTask downTask;
            // Removing and then breaking at once avoids a ConcurrentModificationException.
            // Collected references are skipped, not removed.
            if (taskWref != null && (downTask = taskWref.get()) != null && downTask.getKey().equals(key)) {
                taskWrefList.remove(taskWref);
                break;
            }
        }
    }

    /**
     * Returns null when no live task in the group has this key.
     */
    public WeakReference<DownloadTask> getTaskWref(String where, String key) {
        List<WeakReference<DownloadTask>> taskWrefList = getTaskWrefList(where);
        for (WeakReference<DownloadTask> taskWref : taskWrefList) {
            DownloadTask downTask;
            if (taskWref != null && (downTask = taskWref.get()) != null && downTask.getKey().equals(key)) {
                return taskWref;
            }
        }
        return null;
    }

    /**
     * 当某一项DownloadTask的状态改变时
     *
     * @param status
     * @param where
     * @param downTask
     */
    @Override
    public void onManagerCallback(int status, String where, DownloadTask downTask, DownloadBean downBean, Object desc) {
        // Only FINISHED removes the task, and only while it is still the group's task for its key: a
        // stopped task finishes after a newer one has taken its key. All other statuses are ignored.
        switch (status) {
            case DownloadBean.STATUS_FINISHED:
                WeakReference<DownloadTask> taskWref = getTaskWref(where, downTask.getKey());
                if (taskWref != null && taskWref.get() == downTask) {
                    deleteTask(where, downTask.getKey());
                }
                break;
        }
    }

    /**
     * 停止下载
     *
     * @param where
     * @param key
     * @return
     */
    public boolean stopTask(String where, String key) {
        // Stops only the first live match. Returns true only if one was found.
        boolean result = false;
        List<WeakReference<DownloadTask>> taskWrefList = getTaskWrefList(where);
        for (WeakReference<DownloadTask> taskWref : taskWrefList) {
            DownloadTask downTask;
            if (taskWref == null || (downTask = taskWref.get()) == null) {
                continue;
            }
            if (downTask.getKey().equals(key)) {
                downTask.stop();
                taskWrefList.remove(taskWref);
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 停止某一类的所有下载
     *
     * @param where
     */
    public void stopTasks(String where) {
        List<WeakReference<DownloadTask>> taskWrefList = getTaskWrefList(where);
        // Empties the whole group, stopping every task that is still alive.
        while (taskWrefList.size() != 0) {
            WeakReference<DownloadTask> taskWref = taskWrefList.get(0);
            if (taskWref != null && taskWref.get() != null) {
                taskWref.get().stop();
            }
            // 已回收或为空的引用也要移除, 否则循环不会结束
            taskWrefList.remove(0);
        }
    }
}
