package com.telvetor.mailboxgui.manager;

import com.telvetor.mailboxgui.MailboxGUIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Publishes lightweight mailbox-change events to registered listeners.
 *
 * Method: publish() fans out an event containing owner UUID and change reason.
 *
 * Notes: listener failures are isolated and logged so one listener cannot stop the others from being notified.
 */
public final class MailboxChangeBroadcaster {

    @FunctionalInterface
    public interface MailboxChangeListener {                                   // 行：邮箱变化监听器接口。
        void onMailboxChanged(MailboxChangeEvent event);                       // 行：接收邮箱变化事件。
    }

    /**
     * Immutable mailbox-change notification.
     */
    public record MailboxChangeEvent(UUID ownerUuid, String reason) {           // 行：邮箱变化事件携带 owner 和原因。
    }

    private final MailboxGUIPlugin plugin;                                     // 行：插件实例，用于记录监听器异常日志。
    /**
     * This is a plain ArrayList with no synchronization, so register, unregister and publish are
     * expected to run on one thread.
     */
    private final List<MailboxChangeListener> listeners = new ArrayList<>();   // 行：事件监听器列表。

    /**
     * Creates the mailbox change broadcaster.
     *
     * @param plugin plugin instance / 插件实例
     */
    public MailboxChangeBroadcaster(MailboxGUIPlugin plugin) {                  // 行：构造邮箱变化广播器。
        this.plugin = plugin;                                                  // 行：保存插件引用。
    }

    /**
     * Registers one listener if it is not already present and not null.
     *
     * @param listener listener to register / 要注册的监听器
     */
    public void register(MailboxChangeListener listener) {                    // 行：注册邮箱变化监听器。
        // Duplicates are detected by equals(), so the same lambda instance registered twice is
        // notified only once.
        if (listener == null || listeners.contains(listener)) return;          // 行：忽略空监听器和重复监听器。
        listeners.add(listener);                                               // 行：加入监听器列表。
    }

    /**
     * Removes one listener.
     *
     * @param listener listener to remove / 要移除的监听器
     */
    public void unregister(MailboxChangeListener listener) {                  // 行：移除邮箱变化监听器。
        listeners.remove(listener);                                            // 行：从列表移除监听器。
    }

    /**
     * Publishes one mailbox change event.
     *
     * @param ownerUuid mailbox owner / 邮箱所有者
     * @param reason change reason / 变化原因
     */
    public void publish(UUID ownerUuid, String reason) {                      // 行：发布玩家邮箱变化事件。
        // A null owner is dropped silently, so listeners may assume ownerUuid is never null.
        if (ownerUuid == null || listeners.isEmpty()) return;                  // 行：跳过空 owner 或无监听器。
        MailboxChangeEvent event = new MailboxChangeEvent(ownerUuid, normalizeReason(reason)); // 行：构造不可变事件。
        // Iterating over a snapshot lets a listener register or unregister during a callback
        // without a ConcurrentModificationException. Listeners added mid-publish are notified only
        // from the next event on.
        for (MailboxChangeListener listener : List.copyOf(listeners)) {        // 行：复制监听器列表避免回调中修改列表。
            try {                                                              // 行：隔离单个监听器异常。
                listener.onMailboxChanged(event);                              // 行：回调监听器。
            } catch (RuntimeException exception) {                             // 行：捕获监听器异常。
                plugin.getLogger().warning("Mailbox change listener failed for "
                        + ownerUuid + ": " + exception.getMessage());          // 行：记录监听器失败并继续通知其它监听器。
            }
        }
    }

    private String normalizeReason(String reason) {                            // 行：规范化事件原因字符串。
        // A blank reason such as "  " becomes "mailbox_changed", so listeners never see a null or
        // blank reason.
        return reason == null || reason.isBlank() ? "mailbox_changed" : reason; // 行：空原因回落为通用变化原因。
    }
}
