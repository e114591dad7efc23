/*
 * Builds RecordOwnership values from a binding snapshot: one for new health reads, and one for the
 * previous wearer during a handover. Both methods reject unbound snapshots and pass 0 as the
 * retention expiry.
 */
package com.bridatra.watch.wearer;

import com.bridatra.watch.bridge.WatchBindingSnapshot;
import com.bridatra.watch.bridge.WatchMemberContext;

/**
 * 正式记录归属解析器。
 */
public final class RecordOwnershipResolver {

    private RecordOwnershipResolver() {
    }

    /**
     * Account and wearer subject come from the member context, which must report a complete wearer
     * identity. The device id comes from the snapshot.
     */
    public static RecordOwnership freezeForHealthRead(
            WatchBindingSnapshot snapshot,
            String handoverTransactionId
    ) {
        if (snapshot == null || !snapshot.isBound()) {
            throw new IllegalArgumentException("未绑定设备不能冻结记录归属");
        }
        WatchMemberContext member = snapshot.getMemberContext();
        if (member == null || !member.hasCompleteWearerIdentity()) {
            throw new IllegalArgumentException("缺少 accountId 或 wearerSubjectId，禁止创建缺少归属字段的新记录");
        }
        return RecordOwnership.freeze(
                member.getAccountId(),
                member.getWearerSubjectId(),
                snapshot.getDeviceId(),
                member.getWearerKey(),
                member.getMemberId(),
                handoverTransactionId,
                0L
        );
    }

    public static RecordOwnership freezePreviousWearerForHandover(
            WearerReconciliationCoordinator.FrozenPreviousOwnership frozen,
            WatchBindingSnapshot snapshot,
            String handoverTransactionId
    ) {
        if (frozen == null) {
            throw new IllegalArgumentException("frozenPreviousOwnership 不能为空");
        }
        // The snapshot must still be bound to the same device and wearer subject as the frozen
        // ownership. Any mismatch throws rather than attributing data to a different wearer.
        if (snapshot == null
                || !snapshot.isBound()
                || !snapshot.getDeviceId().equals(frozen.getDeviceId())
                || !snapshot.getWearerSubjectId().equals(frozen.getWearerSubjectId())) {
            throw new IllegalArgumentException("旧佩戴者快照与冻结归属不一致");
        }
        WatchMemberContext member = snapshot.getMemberContext();
        // Required ids come from the frozen ownership, not the live snapshot. A missing member
        // context leaves wearer key and member id null, so matchesRecord's fallback path then
        // matches nothing.
        return RecordOwnership.freeze(
                frozen.getAccountId(),
                frozen.getWearerSubjectId(),
                frozen.getDeviceId(),
                member == null ? null : member.getWearerKey(),
                member == null ? null : member.getMemberId(),
                handoverTransactionId,
                0L
        );
    }
}
