/*
 * Drives a watch's switch from its current wearer to a requested target wearer as a resumable,
 * callback-driven state machine, and delivers at most one Outcome per reconcile call. reconcile
 * saves the target, then either resumes a transaction already pending in WearerStateRepository or
 * starts a new one from the backend snapshot and WearerReconciliationPolicy's decision. The async
 * steps run in a fixed order: save the previous wearer's data, clear device data, sync the person
 * profile, then complete activation. Each step records its progress in the repository, so a later
 * call can continue from the stored stage. A static set of normalized hardware identities stops
 * two reconciles on the same watch from overlapping, and each gateway completion is wrapped so
 * only its first result counts. Failures are reported as Outcome values with an error code;
 * exceptions are thrown only for a null result callback or a null constructor argument.
 */
package com.bridatra.watch.wearer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bridatra.watch.bridge.WatchPersonProfile;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 负责在手表侧执行佩戴者切换状态机。
 */
public final class WearerReconciliationCoordinator {

    /**
     * Hardware identities with a reconcile in flight, shared by all instances. Keys are trimmed
     * and upper-cased with Locale.ROOT, so " abc " and "ABC" count as the same watch. A key is
     * released only when the reconcile that claimed it delivers its outcome.
     */
    private static final Set<String> RECONCILING_HARDWARE_IDENTITIES = ConcurrentHashMap.newKeySet();

    /**
     * Single-result callback for one gateway step. false makes the coordinator fail the handover,
     * or, for a same-wearer profile sync, report the sync failure.
     */
    public interface Completion {
        void onResult(boolean success);
    }

    /**
     * Receives the final Outcome, which reconcile delivers to it at most once.
     */
    public interface ResultCallback {
        void onReconciled(@NonNull Outcome outcome);
    }

    /**
     * Supplies the id of a new handover transaction. The value is trimmed, and a blank one aborts
     * the start with LOCAL_DATABASE_ERROR, because requireNonBlank's IllegalArgumentException is
     * caught in reconcile.
     */
    public interface TransactionIdGenerator {
        @NonNull
        String generate();
    }

    /**
     * Source of the activatedAt stamp. It is saved when device data is marked cleared and is
     * reported back in the activated Outcome.
     */
    public interface ActivationClock {
        long currentTimeMillis();
    }

    /**
     * Saves the previous wearer's data before the device is wiped. false aborts the handover with
     * LOCAL_DATABASE_ERROR.
     */
    public interface PreviousWearerSyncGateway {
        void readAndPersist(@NonNull FrozenPreviousOwnership ownership, @NonNull Completion completion);
    }

    /**
     * Pushes the target's person profile to the watch. Used for a same-wearer result and as the
     * last step before activation.
     */
    public interface PersonProfileGateway {
        void sync(@NonNull WatchPersonProfile profile, @NonNull Completion completion);
    }

    /**
     * Wipes device data. false ends the handover with DEVICE_CLEAR_FAILED.
     */
    public interface DeviceDataClearGateway {
        void clear(@NonNull Completion completion);
    }

    private final WearerStateRepository stateRepository;
    private final PreviousWearerSyncGateway previousWearerSyncGateway;
    private final DeviceDataClearGateway deviceDataClearGateway;
    private final PersonProfileGateway personProfileGateway;
    private final ActivationClock activationClock;
    private final TransactionIdGenerator transactionIdGenerator;

    /**
     * Each dependency is checked for null, and the IllegalArgumentException names the missing one.
     */
    public WearerReconciliationCoordinator(
            @NonNull WearerStateRepository stateRepository,
            @NonNull PreviousWearerSyncGateway previousWearerSyncGateway,
            @NonNull DeviceDataClearGateway deviceDataClearGateway,
            @NonNull PersonProfileGateway personProfileGateway,
            @NonNull ActivationClock activationClock,
            @NonNull TransactionIdGenerator transactionIdGenerator
    ) {
        this.stateRepository = requireValue(stateRepository, "stateRepository");
        this.previousWearerSyncGateway = requireValue(previousWearerSyncGateway, "previousWearerSyncGateway");
        this.deviceDataClearGateway = requireValue(deviceDataClearGateway, "deviceDataClearGateway");
        this.personProfileGateway = requireValue(personProfileGateway, "personProfileGateway");
        this.activationClock = requireValue(activationClock, "activationClock");
        this.transactionIdGenerator = requireValue(transactionIdGenerator, "transactionIdGenerator");
    }

    /**
     * Order matters here. The target is saved before any branching, so a pending transaction can
     * be retargeted. A pending transaction takes priority over the backend snapshot, so a resumed
     * switch never consults the snapshot. Every outcome passes through a once-only guard, so the
     * caller sees at most one result even if several paths report.
     */
    public void reconcile(@Nullable Request request, @NonNull ResultCallback resultCallback) {
        if (resultCallback == null) {
            throw new IllegalArgumentException("resultCallback 不能为空");
        }
        // Guards the caller's callback. The two early failures below use this guard directly
        // because no hardware key has been claimed yet, so there is nothing to release.
        AtomicBoolean completed = new AtomicBoolean(false);
        if (request == null) {
            if (completed.compareAndSet(false, true)) {
                resultCallback.onReconciled(Outcome.failure(
                        WearerReconciliationDecision.BACKEND_STATE_REQUIRED,
                        "WEARER_CONTEXT_INVALID",
                        WatchHandoverState.NONE,
                        null
                ));
            }
            return;
        }

        // Request's constructor already rejects a blank hardwareIdentity, so this key is never
        // empty.
        String hardwareKey = request.hardwareIdentity.trim().toUpperCase(Locale.ROOT);
        // add returns false when another reconcile already holds the key. This call then fails
        // with WEARER_RECONCILIATION_IN_PROGRESS and the currently stored handover state, and it
        // leaves the other call's key in place.
        if (!RECONCILING_HARDWARE_IDENTITIES.add(hardwareKey)) {
            if (completed.compareAndSet(false, true)) {
                resultCallback.onReconciled(Outcome.failure(
                        WearerReconciliationDecision.BACKEND_STATE_REQUIRED,
                        "WEARER_RECONCILIATION_IN_PROGRESS",
                        safeHandoverState(request.hardwareIdentity),
                        null
                ));
            }
            return;
        }
        // Every later outcome goes through this wrapper. It flips the guard first, then releases
        // the hardware key, then delivers. Any later outcome is dropped, such as one from the
        // catch below after a step has already reported.
        ResultCallback callback = outcome -> {
            if (completed.compareAndSet(false, true)) {
                RECONCILING_HARDWARE_IDENTITIES.remove(hardwareKey);
                resultCallback.onReconciled(outcome);
            }
        };

        // Request already trimmed the target, so this check only rejects a missing or blank
        // target, and it does so before any repository write.
        String targetSubjectId = WearerReconciliationPolicy.trimToNull(request.targetWearerSubjectId);
        if (targetSubjectId == null) {
            callback.onReconciled(Outcome.failure(
                    WearerReconciliationDecision.BACKEND_STATE_REQUIRED,
                    "WEARER_CONTEXT_INVALID",
                    WatchHandoverState.NONE,
                    null
            ));
            return;
        }

        try {
            // Stored first so the chosen target is recorded even if a later step fails.
            stateRepository.saveTargetWearer(
                    request.hardwareIdentity,
                    targetSubjectId,
                    request.targetWearerKey
            );

            WearerStateRepository.PendingHandoverTransaction pendingTransaction =
                    stateRepository.readPendingHandoverTransaction(request.hardwareIdentity);
            // An unfinished transaction is resumed with the new target. The stored previous
            // wearer, stage and transaction id are kept, and the retargeted copy is written back
            // before resuming.
            if (pendingTransaction != null) {
                WearerStateRepository.PendingHandoverTransaction retargeted =
                        pendingTransaction.withTarget(targetSubjectId, request.targetWearerKey);
                stateRepository.beginHandoverTransaction(request.hardwareIdentity, retargeted);
                resumeTransaction(request, retargeted, callback);
                return;
            }

            BackendWearerSnapshot backendWearerSnapshot = request.backendWearerSnapshot;
            // With no pending transaction, the backend snapshot is needed to decide, and its
            // absence fails with WEARER_CONTEXT_INVALID.
            if (backendWearerSnapshot == null) {
                callback.onReconciled(Outcome.failure(
                        WearerReconciliationDecision.BACKEND_STATE_REQUIRED,
                        "WEARER_CONTEXT_INVALID",
                        WatchHandoverState.NONE,
                        null
                ));
                return;
            }
            // Stores the backend's active wearer, key and version as the authority before
            // deciding.
            stateRepository.saveBackendAuthoritativeWearer(
                    request.hardwareIdentity,
                    backendWearerSnapshot.activeWearerSubjectId,
                    backendWearerSnapshot.activeWearerKey,
                    backendWearerSnapshot.version
            );
            // backendStateAvailable is true and the target is non-null, so this never yields
            // BACKEND_STATE_REQUIRED. Backend active null gives FIRST_ACTIVATION. "w1" versus
            // target "w2" gives HANDOVER_REQUIRED. "w1" versus "w1" gives SANITIZE_REQUIRED if
            // sanitizeRequired is set or handoverState is not NONE, and SAME_WEARER otherwise.
            WearerReconciliationDecision decision = WearerReconciliationPolicy.decide(
                    backendWearerSnapshot.activeWearerSubjectId,
                    targetSubjectId,
                    true,
                    backendWearerSnapshot.sanitizeRequired,
                    backendWearerSnapshot.handoverState
            );
            // A same wearer needs no transaction; only the profile is synced.
            if (decision == WearerReconciliationDecision.SAME_WEARER) {
                reconcileSameWearer(request, callback);
                return;
            }

            // The new transaction takes the backend's active wearer as the previous wearer and
            // records the backend version. It is written before any gateway runs, so a later
            // reconcile finds it and resumes.
            WearerStateRepository.PendingHandoverTransaction started =
                    WearerStateRepository.PendingHandoverTransaction.start(
                            requireNonBlank(transactionIdGenerator.generate(), "handoverTransactionId"),
                            request.accountId,
                            backendWearerSnapshot.activeWearerSubjectId,
                            targetSubjectId,
                            request.targetWearerKey,
                            request.deviceId,
                            backendWearerSnapshot.version
                    );
            stateRepository.beginHandoverTransaction(request.hardwareIdentity, started);

            // With no previous wearer there is nothing to save, so the previous-data step is
            // marked done and the device is cleared directly.
            if (decision == WearerReconciliationDecision.FIRST_ACTIVATION) {
                stateRepository.savePreviousDataPersisted(request.hardwareIdentity);
                clearDeviceThenActivate(request, started, callback);
                return;
            }
            // The target is already the backend's active wearer but cleanup is pending. The stages
            // are advanced and the profile synced without wiping device data.
            if (decision == WearerReconciliationDecision.SANITIZE_REQUIRED) {
                finalizeSameWearerAuthorityWithoutClear(request, started, callback);
                return;
            }
            // HANDOVER_REQUIRED: save the previous wearer's data, then clear the device, then
            // activate the target.
            persistPreviousWearerThenContinue(request, started, callback);
        } catch (RuntimeException exception) {
            // Covers repository exceptions and anything thrown synchronously while the steps
            // start. If an outcome was already delivered, the wrapper drops this one.
            callback.onReconciled(Outcome.failure(
                    WearerReconciliationDecision.BACKEND_STATE_REQUIRED,
                    "LOCAL_DATABASE_ERROR",
                    safeHandoverState(request.hardwareIdentity),
                    null
            ));
        }
    }

    /**
     * A missing profile still succeeds: profileSyncPending true is stored and reported. A failed
     * sync stores pending true and reports PERSON_PROFILE_SYNC_FAILED with profileSyncPending true
     * and readyForHealthRead false. A repository error reports LOCAL_DATABASE_ERROR under
     * SAME_WEARER.
     */
    private void reconcileSameWearer(@NonNull Request request, @NonNull ResultCallback resultCallback) {
        if (request.personProfile == null) {
            try {
                stateRepository.saveProfileSyncPending(request.hardwareIdentity, true);
                resultCallback.onReconciled(Outcome.sameWearer(true));
            } catch (RuntimeException exception) {
                resultCallback.onReconciled(Outcome.failure(
                        WearerReconciliationDecision.SAME_WEARER,
                        "LOCAL_DATABASE_ERROR",
                        WatchHandoverState.NONE,
                        null
                ));
            }
            return;
        }
        personProfileGateway.sync(request.personProfile, onceCompletion(synced -> {
            try {
                // The pending flag is stored before either result is reported, so a failed sync is
                // remembered for a later call.
                stateRepository.saveProfileSyncPending(request.hardwareIdentity, !synced);
                if (!synced) {
                    resultCallback.onReconciled(Outcome.failure(
                            WearerReconciliationDecision.SAME_WEARER,
                            "PERSON_PROFILE_SYNC_FAILED",
                            WatchHandoverState.NONE,
                            null,
                            true
                    ));
                    return;
                }
                resultCallback.onReconciled(Outcome.sameWearer(false));
            } catch (RuntimeException exception) {
                resultCallback.onReconciled(Outcome.failure(
                        WearerReconciliationDecision.SAME_WEARER,
                        "LOCAL_DATABASE_ERROR",
                        WatchHandoverState.NONE,
                        null
                ));
            }
        }));
    }

    /**
     * Picks where to continue from the stored stage. ACTIVATING_TARGET goes straight to profile
     * sync. CLEARING_DEVICE clears again, unless the previous wearer equals the target. Any other
     * stage restarts at the previous-wearer step, skipping it when there is no previous wearer and
     * skipping the wipe when previous equals target. For example, previous "w1" retargeted to "w1"
     * is finalized without clearing.
     */
    private void resumeTransaction(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            @NonNull ResultCallback resultCallback
    ) {
        WatchHandoverState stage = pendingTransaction.getStage();
        if (stage == WatchHandoverState.ACTIVATING_TARGET) {
            syncProfileThenActivate(request, pendingTransaction, resultCallback);
            return;
        }
        if (stage == WatchHandoverState.CLEARING_DEVICE) {
            if (isSameWearerTransaction(request, pendingTransaction)) {
                finalizeSameWearerAuthorityWithoutClear(request, pendingTransaction, resultCallback);
                return;
            }
            clearDeviceThenActivate(request, pendingTransaction, resultCallback);
            return;
        }
        // A first activation has no previous data, so that step is only marked done before
        // clearing.
        if (pendingTransaction.getPreviousWearerSubjectId() == null) {
            try {
                stateRepository.savePreviousDataPersisted(request.hardwareIdentity);
                clearDeviceThenActivate(request, pendingTransaction, resultCallback);
            } catch (RuntimeException exception) {
                failHandover(request, "LOCAL_DATABASE_ERROR", pendingTransaction, resultCallback);
            }
            return;
        }
        if (isSameWearerTransaction(request, pendingTransaction)) {
            finalizeSameWearerAuthorityWithoutClear(request, pendingTransaction, resultCallback);
            return;
        }
        persistPreviousWearerThenContinue(request, pendingTransaction, resultCallback);
    }

    /**
     * Takes a same-wearer transaction to activation without wiping device data, filling in
     * whichever progress markers are still missing.
     */
    private void finalizeSameWearerAuthorityWithoutClear(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            @NonNull ResultCallback resultCallback
    ) {
        try {
            WatchHandoverState stage = pendingTransaction.getStage();
            // From SYNCING_PREVIOUS or FAILED, the previous-data step is marked done first. The
            // transaction is re-read after each write because activateTarget reports activatedAt
            // and the transaction id from the object it is handed.
            if (stage == WatchHandoverState.SYNCING_PREVIOUS || stage == WatchHandoverState.FAILED) {
                stateRepository.savePreviousDataPersisted(request.hardwareIdentity);
                pendingTransaction = stateRepository.readPendingHandoverTransaction(request.hardwareIdentity);
            }
            // An activatedAt of zero or less means no clear was recorded, so the current time is
            // saved as the clear time. A stamp from an earlier attempt is kept.
            if (pendingTransaction.getActivatedAt() <= 0L) {
                long activatedAt = activationClock.currentTimeMillis();
                stateRepository.saveDeviceCleared(request.hardwareIdentity, activatedAt);
                pendingTransaction = stateRepository.readPendingHandoverTransaction(request.hardwareIdentity);
            }
            syncProfileThenActivate(request, pendingTransaction, resultCallback);
        } catch (RuntimeException exception) {
            // Reports with the most recently read transaction, so the id and previous wearer match
            // what is stored.
            failHandover(request, "LOCAL_DATABASE_ERROR", pendingTransaction, resultCallback);
        }
    }

    private void persistPreviousWearerThenContinue(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            @NonNull ResultCallback resultCallback
    ) {
        // The previous owner comes from the transaction, not the request, so a resume after
        // retargeting still saves the original wearer's data under its own account and device.
        FrozenPreviousOwnership ownership = new FrozenPreviousOwnership(
                pendingTransaction.getPreviousAccountId(),
                pendingTransaction.getPreviousWearerSubjectId(),
                pendingTransaction.getDeviceId()
        );
        previousWearerSyncGateway.readAndPersist(ownership, onceCompletion(persisted -> {
            if (!persisted) {
                failHandover(request, "LOCAL_DATABASE_ERROR", pendingTransaction, resultCallback);
                return;
            }
            try {
                // Recorded before the wipe starts, so the stored transaction already shows the
                // previous data as saved while clearing runs.
                stateRepository.savePreviousDataPersisted(request.hardwareIdentity);
                clearDeviceThenActivate(request, pendingTransaction, resultCallback);
            } catch (RuntimeException e) {
                failHandover(request, "LOCAL_DATABASE_ERROR", pendingTransaction, resultCallback);
            }
        }));
    }

    private void clearDeviceThenActivate(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            @NonNull ResultCallback resultCallback
    ) {
        // The clear time is stamped only after a successful wipe. The transaction is then re-read
        // so the activated outcome carries that stamp.
        deviceDataClearGateway.clear(onceCompletion(cleared -> {
            if (!cleared) {
                failHandover(request, "DEVICE_CLEAR_FAILED", pendingTransaction, resultCallback);
                return;
            }
            try {
                long activatedAt = activationClock.currentTimeMillis();
                stateRepository.saveDeviceCleared(request.hardwareIdentity, activatedAt);
                syncProfileThenActivate(
                        request,
                        stateRepository.readPendingHandoverTransaction(request.hardwareIdentity),
                        resultCallback
                );
            } catch (RuntimeException e) {
                failHandover(request, "LOCAL_DATABASE_ERROR", pendingTransaction, resultCallback);
            }
        }));
    }

    private void syncProfileThenActivate(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            @NonNull ResultCallback resultCallback
    ) {
        // Without a profile, activation still completes, and profileSyncPending is true in both
        // the repository and the outcome. A failed sync instead fails the whole handover with
        // PERSON_PROFILE_SYNC_FAILED.
        if (request.personProfile == null) {
            activateTarget(request, pendingTransaction, true, resultCallback);
            return;
        }
        personProfileGateway.sync(request.personProfile, onceCompletion(synced -> {
            if (!synced) {
                failHandover(request, "PERSON_PROFILE_SYNC_FAILED", pendingTransaction, resultCallback);
                return;
            }
            activateTarget(request, pendingTransaction, false, resultCallback);
        }));
    }

    /**
     * Writes the final wearer from the request's trimmed target and key. The activated outcome is
     * delivered only after that write succeeds, so a repository error reports a FAILED handover
     * instead.
     */
    private void activateTarget(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            boolean profileSyncPending,
            @NonNull ResultCallback resultCallback
    ) {
        try {
            stateRepository.completeActivation(
                    request.hardwareIdentity,
                    request.targetWearerSubjectId,
                    request.targetWearerKey,
                    profileSyncPending
            );
            resultCallback.onReconciled(Outcome.activated(
                    resolveActivationDecision(request, pendingTransaction),
                    profileSyncPending,
                    pendingTransaction.getActivatedAt(),
                    pendingTransaction.getTransactionId()
            ));
        } catch (RuntimeException exception) {
            failHandover(request, "LOCAL_DATABASE_ERROR", pendingTransaction, resultCallback);
        }
    }

    /**
     * The reported decision is derived again from the transaction, because a resumed call never
     * ran the policy. No previous wearer gives FIRST_ACTIVATION, a previous wearer equal to the
     * target after trimming gives SANITIZE_REQUIRED, and anything else gives HANDOVER_REQUIRED.
     * For example, a previous id of "  " is non-null but trims to null, which gives
     * HANDOVER_REQUIRED.
     */
    private WearerReconciliationDecision resolveActivationDecision(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction
    ) {
        if (pendingTransaction.getPreviousWearerSubjectId() == null) {
            return WearerReconciliationDecision.FIRST_ACTIVATION;
        }
        String previousSubjectId = WearerReconciliationPolicy.trimToNull(
                pendingTransaction.getPreviousWearerSubjectId()
        );
        String targetSubjectId = WearerReconciliationPolicy.trimToNull(request.targetWearerSubjectId);
        if (previousSubjectId != null && previousSubjectId.equals(targetSubjectId)) {
            return WearerReconciliationDecision.SANITIZE_REQUIRED;
        }
        return WearerReconciliationDecision.HANDOVER_REQUIRED;
    }

    /**
     * True only when the transaction's trimmed previous wearer is non-blank and equals the
     * request's target. A null or blank previous wearer never counts as the same wearer.
     */
    private static boolean isSameWearerTransaction(
            @NonNull Request request,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction
    ) {
        String previousSubjectId = WearerReconciliationPolicy.trimToNull(
                pendingTransaction.getPreviousWearerSubjectId()
        );
        String targetSubjectId = WearerReconciliationPolicy.trimToNull(request.targetWearerSubjectId);
        return previousSubjectId != null && previousSubjectId.equals(targetSubjectId);
    }

    /**
     * Marks the stored transaction failed and reports FAILED with the transaction id. The decision
     * only separates first activation from handover, so a same-wearer transaction that has a
     * previous wearer is reported as HANDOVER_REQUIRED.
     */
    private void failHandover(
            @NonNull Request request,
            @NonNull String errorCode,
            @NonNull WearerStateRepository.PendingHandoverTransaction pendingTransaction,
            @NonNull ResultCallback resultCallback
    ) {
        try {
            stateRepository.markHandoverFailed(request.hardwareIdentity);
        } catch (RuntimeException ignored) {
            // 保留原失败原因交给调用方处理。
        }
        resultCallback.onReconciled(Outcome.failure(
                pendingTransaction.getPreviousWearerSubjectId() == null
                        ? WearerReconciliationDecision.FIRST_ACTIVATION
                        : WearerReconciliationDecision.HANDOVER_REQUIRED,
                errorCode,
                WatchHandoverState.FAILED,
                pendingTransaction.getTransactionId()
        ));
    }

    /**
     * Reads the stored handover state for failure outcomes. A repository exception here becomes
     * FAILED instead of escaping the error path.
     */
    @NonNull
    private WatchHandoverState safeHandoverState(@NonNull String hardwareIdentity) {
        try {
            return stateRepository.readSnapshot(hardwareIdentity).getHandoverState();
        } catch (RuntimeException exception) {
            return WatchHandoverState.FAILED;
        }
    }

    /**
     * Returns the trimmed value. A null, empty or whitespace-only value throws
     * IllegalArgumentException naming the field.
     */
    @NonNull
    private static String requireNonBlank(@Nullable String value, @NonNull String fieldName) {
        String trimmed = WearerReconciliationPolicy.trimToNull(value);
        if (trimmed == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return trimmed;
    }

    /**
     * Null check for the constructor's dependencies. The exception message names the field.
     */
    @NonNull
    private static <ValueType> ValueType requireValue(
            @Nullable ValueType value,
            @NonNull String fieldName
    ) {
        if (value == null) {
            throw new IllegalArgumentException(fieldName + " 不能为空");
        }
        return value;
    }

    /**
     * Each gateway call gets a fresh wrapper, so a gateway that reports twice drives the next step
     * only once. The first result wins: true then false continues as true.
     */
    private static Completion onceCompletion(@NonNull Completion completion) {
        AtomicBoolean completed = new AtomicBoolean(false);
        return success -> {
            if (completed.compareAndSet(false, true)) {
                completion.onResult(success);
            }
        };
    }

    /**
     * Immutable inputs for one reconcile, built only through create.
     */
    public static final class Request {
        private final String hardwareIdentity;
        private final String accountId;
        private final String deviceId;
        private final String targetWearerSubjectId;
        private final String targetWearerKey;
        private final BackendWearerSnapshot backendWearerSnapshot;
        private final WatchPersonProfile personProfile;

        /**
         * hardwareIdentity, accountId and deviceId are trimmed and must be non-blank, or
         * construction throws. The target subject and key are trimmed to null, so a blank target
         * is accepted here and later rejected by reconcile with WEARER_CONTEXT_INVALID.
         */
        private Request(
                @NonNull String hardwareIdentity,
                @NonNull String accountId,
                @NonNull String deviceId,
                @NonNull String targetWearerSubjectId,
                @Nullable String targetWearerKey,
                @Nullable BackendWearerSnapshot backendWearerSnapshot,
                @Nullable WatchPersonProfile personProfile
        ) {
            this.hardwareIdentity = requireNonBlank(hardwareIdentity, "hardwareIdentity");
            this.accountId = requireNonBlank(accountId, "accountId");
            this.deviceId = requireNonBlank(deviceId, "deviceId");
            this.targetWearerSubjectId = WearerReconciliationPolicy.trimToNull(targetWearerSubjectId);
            this.targetWearerKey = WearerReconciliationPolicy.trimToNull(targetWearerKey);
            // A null snapshot is allowed; reconcile needs it only when no transaction is pending.
            this.backendWearerSnapshot = backendWearerSnapshot;
            // A null profile leads to success with profileSyncPending true rather than a failure.
            this.personProfile = personProfile;
        }

        public static Request create(
                @NonNull String hardwareIdentity,
                @NonNull String accountId,
                @NonNull String deviceId,
                @NonNull String targetWearerSubjectId,
                @Nullable String targetWearerKey,
                @Nullable BackendWearerSnapshot backendWearerSnapshot,
                @Nullable WatchPersonProfile personProfile
        ) {
            return new Request(
                    hardwareIdentity,
                    accountId,
                    deviceId,
                    targetWearerSubjectId,
                    targetWearerKey,
                    backendWearerSnapshot,
                    personProfile
            );
        }
    }

    /**
     * The backend's view of the watch: the active wearer, a version stored with any new
     * transaction, and whether cleanup is still required.
     */
    public static final class BackendWearerSnapshot {
        private final String activeWearerSubjectId;
        private final String activeWearerKey;
        private final long version;
        private final boolean sanitizeRequired;
        private final WatchHandoverState handoverState;

        private BackendWearerSnapshot(
                @Nullable String activeWearerSubjectId,
                @Nullable String activeWearerKey,
                long version,
                boolean sanitizeRequired,
                @Nullable WatchHandoverState handoverState
        ) {
            this.activeWearerSubjectId = WearerReconciliationPolicy.trimToNull(activeWearerSubjectId);
            this.activeWearerKey = WearerReconciliationPolicy.trimToNull(activeWearerKey);
            this.version = version;
            this.sanitizeRequired = sanitizeRequired;
            // A null state becomes NONE, so the policy does not treat it as pending cleanup.
            this.handoverState = handoverState == null ? WatchHandoverState.NONE : handoverState;
        }

        public static BackendWearerSnapshot of(
                @Nullable String activeWearerSubjectId,
                @Nullable String activeWearerKey,
                long version
        ) {
            // Shorthand with sanitizeRequired false and state NONE, so a matching target decides
            // SAME_WEARER.
            return of(activeWearerSubjectId, activeWearerKey, version, false, WatchHandoverState.NONE);
        }

        public static BackendWearerSnapshot of(
                @Nullable String activeWearerSubjectId,
                @Nullable String activeWearerKey,
                long version,
                boolean sanitizeRequired,
                @Nullable WatchHandoverState handoverState
        ) {
            return new BackendWearerSnapshot(
                    activeWearerSubjectId,
                    activeWearerKey,
                    version,
                    sanitizeRequired,
                    handoverState
            );
        }
    }

    /**
     * Previous owner's account, wearer and device as stored in the transaction, handed to the
     * previous-wearer gateway. wearerSubjectId may be null.
     */
    public static final class FrozenPreviousOwnership {
        private final String accountId;
        private final String wearerSubjectId;
        private final String deviceId;

        private FrozenPreviousOwnership(
                @NonNull String accountId,
                @Nullable String wearerSubjectId,
                @NonNull String deviceId
        ) {
            this.accountId = accountId;
            this.wearerSubjectId = wearerSubjectId;
            this.deviceId = deviceId;
        }

        @NonNull
        public String getAccountId() {
            return accountId;
        }

        @Nullable
        public String getWearerSubjectId() {
            return wearerSubjectId;
        }

        @NonNull
        public String getDeviceId() {
            return deviceId;
        }
    }

    /**
     * Result given to the caller. Success results set readyForHealthRead, only activation sets
     * targetActivated, and failure and same-wearer results carry activatedAt 0.
     */
    public static final class Outcome {
        private final WearerReconciliationDecision decision;
        private final String errorCode;
        private final boolean readyForHealthRead;
        private final boolean targetActivated;
        private final boolean profileSyncPending;
        private final WatchHandoverState handoverState;
        private final long activatedAt;
        private final String handoverTransactionId;

        private Outcome(
                @NonNull WearerReconciliationDecision decision,
                @Nullable String errorCode,
                boolean readyForHealthRead,
                boolean targetActivated,
                boolean profileSyncPending,
                @NonNull WatchHandoverState handoverState,
                long activatedAt,
                @Nullable String handoverTransactionId
        ) {
            this.decision = decision;
            this.errorCode = errorCode;
            this.readyForHealthRead = readyForHealthRead;
            this.targetActivated = targetActivated;
            this.profileSyncPending = profileSyncPending;
            this.handoverState = handoverState;
            this.activatedAt = activatedAt;
            this.handoverTransactionId = handoverTransactionId;
        }

        /**
         * No transaction is involved: state NONE, no id, activatedAt 0, ready for health read but
         * not activated.
         */
        private static Outcome sameWearer(boolean profileSyncPending) {
            return new Outcome(
                    WearerReconciliationDecision.SAME_WEARER,
                    null,
                    true,
                    false,
                    profileSyncPending,
                    WatchHandoverState.NONE,
                    0L,
                    null
            );
        }

        /**
         * Reports state NONE, because the handover has finished, along with the activation stamp
         * and id from the transaction.
         */
        private static Outcome activated(
                @NonNull WearerReconciliationDecision decision,
                boolean profileSyncPending,
                long activatedAt,
                @Nullable String handoverTransactionId
        ) {
            return new Outcome(
                    decision,
                    null,
                    true,
                    true,
                    profileSyncPending,
                    WatchHandoverState.NONE,
                    activatedAt,
                    handoverTransactionId
            );
        }

        private static Outcome failure(
                @NonNull WearerReconciliationDecision decision,
                @NonNull String errorCode,
                @NonNull WatchHandoverState handoverState,
                @Nullable String handoverTransactionId
        ) {
            // The plain failure form reports profileSyncPending false.
            return failure(decision, errorCode, handoverState, handoverTransactionId, false);
        }

        private static Outcome failure(
                @NonNull WearerReconciliationDecision decision,
                @NonNull String errorCode,
                @NonNull WatchHandoverState handoverState,
                @Nullable String handoverTransactionId,
                boolean profileSyncPending
        ) {
            // A failure is never ready for health read or activated, and it carries activatedAt 0.
            return new Outcome(
                    decision,
                    errorCode,
                    false,
                    false,
                    profileSyncPending,
                    handoverState,
                    0L,
                    handoverTransactionId
            );
        }

        @NonNull
        public WearerReconciliationDecision getDecision() {
            return decision;
        }

        @Nullable
        public String getErrorCode() {
            return errorCode;
        }

        public boolean isReadyForHealthRead() {
            return readyForHealthRead;
        }

        public boolean isTargetActivated() {
            return targetActivated;
        }

        public boolean isProfileSyncPending() {
            return profileSyncPending;
        }

        @NonNull
        public WatchHandoverState getHandoverState() {
            return handoverState;
        }

        public long getActivatedAt() {
            return activatedAt;
        }

        @Nullable
        public String getHandoverTransactionId() {
            return handoverTransactionId;
        }
    }
}
