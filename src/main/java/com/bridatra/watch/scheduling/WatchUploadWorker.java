/*
 * Runs as a WorkManager worker that drains the local metric queue for one account, wearer subject
 * and device, posting it to the server in leased batches. doWork checks its input, recovers
 * expired leases, flushes any pending handover outbox and checks the device sync credential. It
 * then loops up to five times: claim a batch under a per-run lease owner, reject records that
 * break ownership or the upload contract, trim the batch to the payload limit, renew the lease and
 * post. uploadWithEndpointFallback walks the candidate API bases on network errors and uses
 * uploadWithOptionalCredentialRefresh and tryReissueAfterCredentialFailure to get a new credential
 * after a 401. UploadDispatchPolicy maps the HTTP status to a decision: commit per-record results,
 * or release the lease and end with retry, failure, rebind or a delayed continuation.
 */
package com.bridatra.watch.scheduling;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.bridatra.watch.bridge.WatchBindingStateStore;
import com.bridatra.watch.bridge.WatchPluginOpsFileLogger;
import com.bridatra.watch.model.WatchMetricRecord;
import com.bridatra.watch.security.AndroidKeystoreCredentialStore;
import com.bridatra.watch.security.DeviceBindingHttpClient;
import com.bridatra.watch.security.DeviceSyncCredential;
import com.bridatra.watch.storage.ClaimedUploadBatch;
import com.bridatra.watch.storage.InstallationDatabaseKeyProvider;
import com.bridatra.watch.storage.WatchMetricRecordDao;
import com.bridatra.watch.storage.WatchSyncDatabase;
import com.bridatra.watch.upload.UploadBusinessResult;
import com.bridatra.watch.upload.UploadHttpResult;
import com.bridatra.watch.upload.UploadPayloadSizer;
import com.bridatra.watch.upload.UploadRecordOutcome;
import com.bridatra.watch.upload.UploadResponseInterpreter;
import com.bridatra.watch.upload.WatchApiEndpointStore;
import com.bridatra.watch.upload.WatchApiUrlFactory;
import com.bridatra.watch.upload.WatchHttpUploader;
import com.bridatra.watch.upload.WatchUploadPayloadFileLogger;
import com.bridatra.watch.upload.WatchUploadRequest;
import com.bridatra.watch.upload.WatchUploadRequestFactory;
import com.bridatra.watch.wearer.AccountQueuePolicy;
import com.bridatra.watch.wearer.HandoverOutboxSubmitter;
import com.bridatra.watch.wearer.WatchSessionTokenHolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;

/**
 * WorkManager 上传 Worker：按账号、穿戴主体与设备归属逐批上传本地队列记录。
 */
public final class WatchUploadWorker extends Worker {
    private static final String TAG = "WatchUploadWorker";

    /** 账号输入参数键。 */
    public static final String INPUT_ACCOUNT_ID = "accountId";
    /** 穿戴主体输入参数键。 */
    public static final String INPUT_WEARER_SUBJECT_ID = "wearerSubjectId";
    /** 设备输入参数键。 */
    public static final String INPUT_DEVICE_ID = "deviceId";
    /** 当前登录成员输入参数键。 */
    public static final String INPUT_MEMBER_ID = "memberId";

    /** 失败错误码输出键。 */
    private static final String OUTPUT_ERROR_CODE = "errorCode";
    /** 占用批次租约时长。 */
    private static final long LEASE_DURATION_MILLIS = 5 * 60 * 1000L;
    /** 成功上传记录保留 7 天。 */
    private static final long UPLOADED_RECORD_RETENTION_MILLIS = 7L * 24L * 60L * 60L * 1000L;
    /** 单批最多上传 500 条。 */
    private static final int MAX_BATCH_SIZE = 500;
    /** 2MB 上传体积上限。 */
    private static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;
    /** 单次执行内最多连续上传批次，超出后由续作任务继续。 */
    private static final int MAX_BATCHES_PER_WORK = 5;
    /** 缺少 wearerSubjectId 的旧记录的隔离拒因。 */
    private static final String LEGACY_RECORD_ISOLATION_MESSAGE = "旧记录缺少 wearerSubjectId，需映射或隔离，禁止上传";

    /**
     * 构造上传 Worker。
     *
     * @param appContext 应用上下文
     * @param params WorkerParameters 任务参数
     */
    public WatchUploadWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    /**
     * 逐批领取并上传本地队列记录。
     *
     * @return 任务执行结果
     */
    @NonNull
    @Override
    public Result doWork() {
        // Inputs come from the WorkManager Data given when the work was enqueued; any of them is
        // null if its key was not supplied.
        String accountId = getInputData().getString(INPUT_ACCOUNT_ID);
        String wearerSubjectId = getInputData().getString(INPUT_WEARER_SUBJECT_ID);
        String deviceId = getInputData().getString(INPUT_DEVICE_ID);
        String memberId = getInputData().getString(INPUT_MEMBER_ID);
        Context appContext = getApplicationContext();
        WatchPluginOpsFileLogger opsLogger = WatchPluginOpsFileLogger.create(appContext);
        // 缺少任一归属或设备输入时直接失败，不触网。
        if (isBlank(accountId) || isBlank(wearerSubjectId) || isBlank(deviceId) || isBlank(memberId)) {
            // Null inputs show up as the text null in the ops detail, and the accountId passed to
            // publishFailure may itself be null here.
            Log.e(TAG, "uploadWorker missing input");
            opsLogger.fail("uploadWorker", "INVALID_ARGUMENT", "missing WorkManager input",
                    "accountId=" + accountId + " wearerSubjectId=" + wearerSubjectId
                            + " deviceId=" + deviceId + " memberId=" + memberId);
            WatchUploadEventHub.publishFailure(accountId, "INVALID_ARGUMENT",
                    "missing WorkManager input");
            // Result.failure is final for this WorkManager request, so the same missing input is
            // not retried.
            return Result.failure();
        }
        Log.i(TAG, "uploadWorker.begin accountId=" + accountId + " deviceId=" + deviceId
                + " memberId=" + memberId);
        opsLogger.begin("uploadWorker", "accountId=" + accountId + " wearerSubjectId=" + wearerSubjectId
                + " deviceId=" + deviceId + " memberId=" + memberId);
        WatchMetricRecordDao dao = WatchSyncDatabase
                .getInstance(appContext, new InstallationDatabaseKeyProvider(appContext))
                .watchMetricRecordDao();
        // One timestamp serves lease recovery, purge, legacy quarantine and the credential expiry
        // check, so all four judge against the same instant.
        long recoveryNow = System.currentTimeMillis();
        // Runs before any claim so records left under an expired lease for this ownership can be
        // claimed again by the loop below.
        dao.recoverExpiredLeaseByOwnership(accountId, wearerSubjectId, deviceId, recoveryNow, recoveryNow);
        new AccountQueuePolicy().purgeExpiredRecords(dao, accountId, recoveryNow);
        // A pending handover outbox for the account blocks uploading: when the submitter returns
        // true, the run ends with retry before the credential is read or any record is claimed.
        if (submitPendingHandoverOutbox(accountId)) {
            opsLogger.log("uploadWorker.defer", "reason=handover-outbox-pending accountId=" + accountId
                    + " deviceId=" + deviceId);
            return Result.retry();
        }
        // Unlike the other DAO calls here, this one is scoped only by deviceId, not by account or
        // wearer subject.
        dao.quarantineLegacyRecordsMissingOwnership(deviceId, "UPLOAD_SERVER_REJECTED",
                LEGACY_RECORD_ISOLATION_MESSAGE, recoveryNow);
        AndroidKeystoreCredentialStore credentialStore = new AndroidKeystoreCredentialStore(appContext);
        DeviceSyncCredential credential;
        try {
            // An IllegalStateException from load is handled like an unusable credential: the
            // stored entry is cleared and the member is marked for rebind before the run fails.
            credential = credentialStore.load(accountId, wearerSubjectId, deviceId);
        } catch (IllegalStateException credentialError) {
            credentialStore.clear(accountId, wearerSubjectId, deviceId);
            markRebindRequired(appContext, memberId);
            opsLogger.fail("uploadWorker", "DEVICE_CREDENTIAL_INVALID",
                    credentialError.getMessage(), "deviceId=" + deviceId);
            return rebindRequired(accountId, credentialError);
        }
        // 凭证缺失或已过期时要求重绑。
        if (credential == null || credential.getExpiresAt() <= recoveryNow) {
            credentialStore.clear(accountId, wearerSubjectId, deviceId);
            markRebindRequired(appContext, memberId);
            opsLogger.fail("uploadWorker", "DEVICE_CREDENTIAL_EXPIRED",
                    "device sync credential missing or expired", "deviceId=" + deviceId);
            return rebindRequired(accountId, null);
        }
        // A credential that disagrees with the worker's account or wearer is not a rebind case: it
        // is kept, and the run fails with UPLOAD_SERVER_REJECTED.
        if (!credential.matchesOwnership(accountId, wearerSubjectId)) {
            Log.e(TAG, "credential subject mismatches worker input");
            opsLogger.fail("uploadWorker", "UPLOAD_OWNERSHIP_MISMATCH",
                    "credential subject mismatches worker input", "deviceId=" + deviceId);
            return ownershipViolationFailure(accountId);
        }
        // A new lease owner for each run; every claim, renew, reject and release below passes it,
        // so these updates are scoped to this run's lease.
        String leaseOwner = UUID.randomUUID().toString();
        // Both HTTP clients are built once per run and reused for every batch, endpoint candidate
        // and credential call.
        WatchHttpUploader uploader = new WatchHttpUploader(new OkHttpClient(),
                new Gson(), WatchUploadPayloadFileLogger.create(getApplicationContext()));
        DeviceBindingHttpClient bindingHttpClient = new DeviceBindingHttpClient(
                new OkHttpClient(), new Gson());
        // Every iteration counts toward the limit, even one that only rejects a record and
        // releases the rest, so at most 5 × 500 = 2500 records are posted in one run.
        for (int batchIndex = 0; batchIndex < MAX_BATCHES_PER_WORK; batchIndex++) {
            long claimNow = System.currentTimeMillis();
            // Claims up to 500 ready records under a lease ending 300,000 ms from claimNow; a null
            // claim is treated as an empty queue.
            ClaimedUploadBatch claim = dao.claimNextUploadBatchByOwnership(accountId, wearerSubjectId,
                    deviceId, leaseOwner, claimNow + LEASE_DURATION_MILLIS, MAX_BATCH_SIZE);
            // Success events are published only from this exit and from the drained case after the
            // loop.
            if (claim == null) {
                deleteExpiredUploadedRecords(dao);
                if (batchIndex == 0) {
                    opsLogger.ok("uploadWorker", "reason=empty-queue deviceId=" + deviceId);
                } else {
                    opsLogger.ok("uploadWorker", "reason=queue-drained processedBatches="
                            + batchIndex + " deviceId=" + deviceId);
                }
                WatchUploadEventHub.publishSuccess(accountId);
                return Result.success();
            }
            String batchId = claim.getBatchId();
            List<WatchMetricRecord> claimedRecords = claim.getMetricRecords();
            // 批内存在归属与凭证不一致的记录时隔离整批。
            WatchMetricRecord ownershipViolationRecord = firstOwnershipViolationRecord(
                    accountId, wearerSubjectId, credential, claimedRecords);
            // An ownership violation ends the whole run with a final failure. A contract failure,
            // handled below, only skips one record.
            if (ownershipViolationRecord != null) {
                return isolateOwnershipViolationBatch(dao, accountId, wearerSubjectId, deviceId,
                        batchId, leaseOwner, ownershipViolationRecord);
            }
            // 首条不符合上传契约的记录单条拒绝，其余记录释放供下一批上传。
            WatchMetricRecord invalidRecord = firstInvalidMetricRecord(batchId, deviceId,
                    credential, claimedRecords);
            // Example: in a 500-record batch whose third record breaks the contract, that record
            // is rejected, the other 499 are released, and the next iteration reclaims them, using
            // up one of the five slots.
            if (invalidRecord != null) {
                // Records missing accountId or wearerSubjectId get the legacy isolation reason;
                // every other contract failure gets the generic one.
                String rejectionReason = isLegacyRecordMissingSubject(invalidRecord)
                        ? LEGACY_RECORD_ISOLATION_MESSAGE : "本地记录不符合上传契约";
                dao.markRejectedByRawRecordIdForOwnership(accountId, wearerSubjectId, deviceId,
                        batchId, leaseOwner, invalidRecord.getRawRecordId(), rejectionReason,
                        System.currentTimeMillis());
                // The copy leaves claimedRecords untouched; the copy minus the rejected record is
                // what goes back to the queue.
                List<WatchMetricRecord> unsubmittedRecords = new ArrayList<>(claimedRecords);
                unsubmittedRecords.remove(invalidRecord);
                releaseRecordsForNextBatch(dao, accountId, wearerSubjectId, deviceId, batchId,
                        leaseOwner, unsubmittedRecords);
                continue;
            }
            // 按序列化后的请求体字节数确定可装入的最大前缀。
            DeviceSyncCredential batchCredential = credential;
            // Each candidate prefix is measured as the UTF-8 length of the whole JSON request,
            // header fields included, against 2,097,152 bytes. Example: if the first 320 of 500
            // records fit, 320 are posted and 180 are released.
            int recordCount = UploadPayloadSizer.largestFittingPrefix(claimedRecords,
                    MAX_PAYLOAD_BYTES,
                    candidateRecords -> serializedRequestBytes(batchId, deviceId, batchCredential, candidateRecords));
            if (recordCount == 0) {
                // 首条记录单独序列化即超过上限，拒绝该条并释放其余记录。
                rejectOversizedRecordAndReleaseRemaining(dao, accountId, wearerSubjectId, deviceId,
                        batchId, leaseOwner, claimedRecords);
                continue;
            }
            // uploadRecords is an independent copy because it goes into the request and the DAO
            // calls; skippedRecords is a view of claimedRecords used only for the release call.
            List<WatchMetricRecord> uploadRecords = new ArrayList<>(claimedRecords.subList(0, recordCount));
            List<WatchMetricRecord> skippedRecords = claimedRecords.subList(recordCount, claimedRecords.size());
            // 超出体积上限的尾部记录释放回队列。
            releaseRecordsForNextBatch(dao, accountId, wearerSubjectId, deviceId, batchId, leaseOwner,
                    skippedRecords);
            // Renewing right before the post gives the upload a fresh 300,000 ms window, and the
            // returned count acts as a fence on the batch.
            long fencingNow = System.currentTimeMillis();
            int renewed = dao.renewLeaseByOwnership(accountId, wearerSubjectId, deviceId, batchId,
                    leaseOwner, fencingNow + LEASE_DURATION_MILLIS, fencingNow);
            // If the renewed count differs from the records about to be posted, nothing is posted
            // and WorkManager retries; for example, 320 to post but 318 renewed gives retry.
            if (renewed != uploadRecords.size()) {
                return Result.retry();
            }
            final UploadHttpResult uploadHttpResult;
            try {
                // This URL is only logged; the post itself builds its URL from the factory of each
                // endpoint candidate.
                WatchApiUrlFactory apiUrlFactory = apiUrlFactory(appContext);
                String uploadUrl = apiUrlFactory.watchDataBatches(memberId);
                opsLogger.begin("uploadPost", "url=" + uploadUrl + " batchId=" + batchId
                        + " recordCount=" + uploadRecords.size() + " deviceId=" + deviceId);
                // The request is built with the credential from before any refresh; a refresh or
                // reissue changes only its credential version, through withCredentialVersion.
                WatchUploadRequest request = WatchUploadRequestFactory.create(batchId, deviceId,
                        credential.getWearerSubjectId(), credential.getCredentialVersion(), uploadRecords);
                // Endpoint fallback and credential refresh both happen inside this call; an
                // IOException escapes only after every candidate base has thrown.
                UploadAttempt uploadAttempt = uploadWithEndpointFallback(appContext, opsLogger, uploader,
                        bindingHttpClient, credentialStore, memberId, credential, request, batchId);
                // Adopted so later batches in this run use a refreshed or reissued credential
                // instead of the one that drew a 401.
                credential = uploadAttempt.deviceSyncCredential;
                uploadHttpResult = uploadAttempt.uploadHttpResult;
                long resultNow = System.currentTimeMillis();
                opsLogger.log("uploadPost.http", "batchId=" + batchId + " http=" + uploadHttpResult.getStatusCode()
                        + " ok=" + uploadHttpResult.isSuccessful()
                        + " credentialRefreshed=" + uploadAttempt.credentialRefreshAttempted);
                // The second argument is true only when neither a refresh nor a reissue was tried
                // in this attempt, so the policy can see that case.
                UploadDispatchPolicy.HttpDecision httpDecision = UploadDispatchPolicy.forHttpStatus(
                        uploadHttpResult.getStatusCode(), !uploadAttempt.credentialRefreshAttempted);
                if (!httpDecision.commitsResponse()) {
                    opsLogger.fail("uploadPost", "HTTP_" + uploadHttpResult.getStatusCode(),
                            "upload rejected or retryable",
                            "batchId=" + batchId + " credentialRefreshed=" + uploadAttempt.credentialRefreshAttempted);
                }
                // Committing passes every posted record id as processed, and adds reasons only for
                // records the response marks REJECTED; the loop then goes on to the next batch.
                if (httpDecision.commitsResponse()) {
                    UploadBusinessResult uploadBusinessResult = new UploadResponseInterpreter().parse(
                            uploadHttpResult.getResponseBody(), batchId, rawRecordIds(uploadRecords));
                    List<String> processedRecordIds = rawRecordIds(uploadRecords);
                    Map<String, String> rejectionReasons = rejectionReasons(uploadRecords, uploadBusinessResult);
                    // The commit runs under this run's lease, and resultNow stamps every record
                    // update.
                    dao.applyUploadResultByOwnership(accountId, wearerSubjectId, deviceId, batchId,
                            leaseOwner, processedRecordIds, rejectionReasons, resultNow);
                    deleteExpiredUploadedRecords(dao);
                    opsLogger.ok("uploadPost", "batchId=" + batchId + " http=" + uploadHttpResult.getStatusCode()
                            + " recordCount=" + uploadRecords.size());
                    continue;
                }
                // Lease releases come before the credential, failure and retry exits below, so the
                // batch is released before the run ends on those paths. The two release kinds are
                // separate checks, not alternatives.
                if (httpDecision.releasesForRetry()) {
                    dao.releaseLeaseForRetryByOwnership(accountId, wearerSubjectId, deviceId, batchId,
                            leaseOwner, "上传失败，HTTP " + uploadHttpResult.getStatusCode(), resultNow);
                }
                if (httpDecision.releasesForRecovery()) {
                    dao.releaseLeaseForUploadErrorByOwnership(accountId, wearerSubjectId, deviceId,
                            batchId, leaseOwner, "UPLOAD_SERVER_REJECTED",
                            "上传失败，HTTP " + uploadHttpResult.getStatusCode(), resultNow);
                }
                // Either credential decision clears the stored credential and marks the member for
                // rebind, the same handling as a missing credential at start.
                if (httpDecision.pausesForCredential() || httpDecision.stopsCredentialWork()) {
                    credentialStore.clear(accountId, wearerSubjectId, deviceId);
                    markRebindRequired(appContext, memberId);
                    opsLogger.fail("uploadWorker", "DEVICE_CREDENTIAL_EXPIRED",
                            "server required rebind after upload",
                            "batchId=" + batchId + " http=" + uploadHttpResult.getStatusCode());
                    return rebindRequired(accountId, null);
                }
                // A final failure with UPLOAD_SERVER_REJECTED, so WorkManager does not rerun this
                // request.
                if (httpDecision.reportsAssemblyError()) {
                    String failureReason = "上传失败，HTTP " + uploadHttpResult.getStatusCode();
                    WatchUploadEventHub.publishFailure(accountId, "UPLOAD_SERVER_REJECTED", failureReason);
                    return Result.failure(new Data.Builder()
                            .putString(OUTPUT_ERROR_CODE, "UPLOAD_SERVER_REJECTED")
                            .build());
                }
                // The server's retry-after value is read only when the policy allows a delayed
                // continuation; otherwise the delay stays 0 and the run falls through to
                // Result.retry.
                long retryDelayMillis = httpDecision.allowsDelayedContinuation()
                        ? UploadDispatchPolicy.retryAfterDelayMillis(uploadHttpResult.getRetryAfter(), resultNow) : 0L;
                // With a positive delay, a separate continuation carries the work and this run
                // ends as success, so WorkManager's own retry backoff is not added on top.
                if (retryDelayMillis > 0L) {
                    new WatchUploadScheduler().enqueueContinuation(appContext, accountId, wearerSubjectId,
                            deviceId, memberId, retryDelayMillis);
                    return Result.success();
                }
                return Result.retry();
            } catch (IOException networkError) {
                opsLogger.fail("uploadPost", "NETWORK", networkError.getMessage(),
                        "batchId=" + batchId + " deviceId=" + deviceId);
                dao.releaseLeaseForRetryByOwnership(accountId, wearerSubjectId, deviceId, batchId,
                        leaseOwner, "网络上传失败: " + networkError.getMessage(), System.currentTimeMillis());
                return Result.retry();
            } catch (RuntimeException processingError) {
                opsLogger.fail("uploadPost", "UPLOAD_PROCESSING", processingError.getMessage(),
                        "batchId=" + batchId + " deviceId=" + deviceId);
                dao.releaseLeaseForRetryByOwnership(accountId, wearerSubjectId, deviceId, batchId,
                        leaseOwner, "上传处理失败: " + processingError.getMessage(), System.currentTimeMillis());
                return Result.retry();
            }
        }
        // 批次上限用尽后若仍有待上传记录，安排续作任务。
        if (dao.countReadyRecordsByOwnership(accountId, wearerSubjectId, deviceId) > 0) {
            new WatchUploadScheduler().enqueueContinuation(appContext, accountId, wearerSubjectId,
                    deviceId, memberId, 0L);
            opsLogger.ok("uploadWorker", "reason=max-batches-continue deviceId=" + deviceId);
        } else {
            opsLogger.ok("uploadWorker", "reason=completed deviceId=" + deviceId);
            WatchUploadEventHub.publishSuccess(accountId);
        }
        return Result.success();
    }

    /** 上传结果及本轮实际使用的凭证。 */
    private static final class UploadAttempt {
        /**
         * Status, body and retry-after of the final post, whichever credential produced it.
         */
        private final UploadHttpResult uploadHttpResult;
        /**
         * The credential used for that final post; doWork adopts it for later batches.
         */
        private final DeviceSyncCredential deviceSyncCredential;
        /**
         * True once a 401 led to a refresh or reissue, even if the final status is still 401.
         */
        private final boolean credentialRefreshAttempted;

        private UploadAttempt(UploadHttpResult uploadHttpResult, DeviceSyncCredential deviceSyncCredential,
                boolean credentialRefreshAttempted) {
            this.uploadHttpResult = uploadHttpResult;
            this.deviceSyncCredential = deviceSyncCredential;
            this.credentialRefreshAttempted = credentialRefreshAttempted;
        }
    }

    /**
     * Tries each candidate API base in order and moves on only when the post throws IOException;
     * any HTTP result, 401 or 5xx included, returns at once and marks that index active. An empty
     * candidate list still gives one attempt at index 0. Example: with three bases, index 0
     * throws, the active index is set to 1, index 1 returns 200 and is marked active.
     */
    @NonNull
    private static UploadAttempt uploadWithEndpointFallback(@NonNull Context context,
            @Nullable WatchPluginOpsFileLogger opsLogger, @NonNull WatchHttpUploader uploader,
            @NonNull DeviceBindingHttpClient bindingHttpClient, @NonNull AndroidKeystoreCredentialStore credentialStore,
            @NonNull String memberId, @NonNull DeviceSyncCredential credential,
            @NonNull WatchUploadRequest request, @NonNull String batchId) throws IOException {
        int candidateCount = Math.max(1, WatchApiEndpointStore.loadCandidateBaseUrls(context).size());
        IOException lastError = null;
        for (int index = 0; index < candidateCount; index++) {
            WatchApiUrlFactory factory = WatchApiEndpointStore.createFactoryForIndex(context, index);
            try {
                UploadAttempt attempt = uploadWithOptionalCredentialRefresh(uploader, bindingHttpClient,
                        factory, credentialStore, memberId, credential, request);
                WatchApiEndpointStore.markActiveIndex(context, index);
                return attempt;
            } catch (IOException networkError) {
                lastError = networkError;
                if (index + 1 < candidateCount) {
                    WatchApiEndpointStore.setActiveIndex(context, index + 1);
                    if (opsLogger != null) {
                        opsLogger.log("uploadPost", "api base fallback index=" + (index + 1)
                                + " batchId=" + batchId);
                    }
                }
            }
        }
        // The max(1, ...) count guarantees at least one pass, so lastError is set whenever this
        // line is reached; the fallback exception only keeps the expression total.
        throw lastError != null ? lastError : new IOException("网络上传失败");
    }

    /**
     * Posts once, and only status 401 triggers a refresh; the refreshed credential is saved before
     * the retried post. A refresh failure, or an IOException from the retried post inside the same
     * try, falls back to reissue. A second 401 also tries reissue, starting from the refreshed
     * credential; when reissue is not possible, the 401 result comes back flagged as refreshed.
     */
    @NonNull
    private static UploadAttempt uploadWithOptionalCredentialRefresh(@NonNull WatchHttpUploader uploader,
            @NonNull DeviceBindingHttpClient bindingHttpClient, @NonNull WatchApiUrlFactory apiUrlFactory,
            @NonNull AndroidKeystoreCredentialStore credentialStore, @NonNull String memberId,
            @NonNull DeviceSyncCredential credential, @NonNull WatchUploadRequest request) throws IOException {
        String uploadUrl = apiUrlFactory.watchDataBatches(memberId);
        UploadHttpResult firstResult = uploader.upload(uploadUrl, credential.getDeviceSyncToken(),
                credential.getPhoneSessionId(), request);
        if (firstResult.getStatusCode() != 401) {
            return new UploadAttempt(firstResult, credential, false);
        }
        final DeviceSyncCredential refreshedCredential;
        final UploadHttpResult result;
        try {
            refreshedCredential = bindingHttpClient.refreshCredential(apiUrlFactory.refreshCredential(memberId),
                    credential);
            credentialStore.save(refreshedCredential);
            // 刷新后的凭证版本同步写入重试请求。
            WatchUploadRequest retryRequest = request.withCredentialVersion(
                    refreshedCredential.getCredentialVersion());
            result = uploader.upload(uploadUrl, refreshedCredential.getDeviceSyncToken(),
                    refreshedCredential.getPhoneSessionId(), retryRequest);
        } catch (IOException refreshError) {
            // Reissue starts from the original credential because the refresh produced none. If
            // reissue is not possible, the refresh error propagates, and
            // uploadWithEndpointFallback then tries the next base.
            UploadAttempt reissuedAttempt = tryReissueAfterCredentialFailure(uploader, bindingHttpClient,
                    apiUrlFactory, credentialStore, memberId, credential, request, uploadUrl, refreshError);
            if (reissuedAttempt != null) {
                return reissuedAttempt;
            }
            throw refreshError;
        }
        if (result.getStatusCode() == 401) {
            UploadAttempt reissuedAttempt = tryReissueAfterCredentialFailure(uploader, bindingHttpClient,
                    apiUrlFactory, credentialStore, memberId, refreshedCredential, request, uploadUrl, null);
            if (reissuedAttempt != null) {
                return reissuedAttempt;
            }
        }
        return new UploadAttempt(result, refreshedCredential, true);
    }

    /**
     * Needs the user access token from WatchSessionTokenHolder; a blank token returns null, so the
     * caller keeps its own error or result. On success the reissued credential is saved, the
     * request is retried with its version, and the attempt is flagged as refreshed whatever the
     * status. If reissue or its post throws, the earlier refresh error is rethrown when there is
     * one.
     */
    @Nullable
    private static UploadAttempt tryReissueAfterCredentialFailure(@NonNull WatchHttpUploader uploader,
            @NonNull DeviceBindingHttpClient bindingHttpClient, @NonNull WatchApiUrlFactory apiUrlFactory,
            @NonNull AndroidKeystoreCredentialStore credentialStore, @NonNull String memberId,
            @NonNull DeviceSyncCredential credential, @NonNull WatchUploadRequest request,
            @NonNull String uploadUrl, @Nullable IOException refreshError) throws IOException {
        String previousToken = WatchSessionTokenHolder.getUserAccessToken();
        if (isBlank(previousToken)) {
            return null;
        }
        final DeviceSyncCredential reissuedCredential;
        final UploadHttpResult result;
        try {
            reissuedCredential = bindingHttpClient.reissueCredential(apiUrlFactory.reissueCredential(memberId),
                    previousToken, credential);
            credentialStore.save(reissuedCredential);
            WatchUploadRequest retryRequest = request.withCredentialVersion(reissuedCredential.getCredentialVersion());
            result = uploader.upload(uploadUrl, reissuedCredential.getDeviceSyncToken(),
                    reissuedCredential.getPhoneSessionId(), retryRequest);
        } catch (IOException reissueError) {
            if (refreshError != null) {
                throw refreshError;
            }
            throw reissueError;
        }
        return new UploadAttempt(result, reissuedCredential, true);
    }

    /**
     * Rejects only the offending record with the isolation reason, then releases the rest of the
     * lease as an upload error and ends the run with a final failure. Both DAO updates carry the
     * same timestamp.
     */
    @NonNull
    private static Result isolateOwnershipViolationBatch(@NonNull WatchMetricRecordDao dao,
            @NonNull String accountId, @NonNull String wearerSubjectId, @NonNull String deviceId,
            @NonNull String batchId, @NonNull String leaseOwner,
            @NonNull WatchMetricRecord ownershipViolationRecord) {
        long now = System.currentTimeMillis();
        dao.markRejectedByRawRecordIdForOwnership(accountId, wearerSubjectId, deviceId, batchId,
                leaseOwner, ownershipViolationRecord.getRawRecordId(),
                "记录 wearerSubjectId 与凭证声明不一致，已隔离", now);
        dao.releaseLeaseForUploadErrorByOwnership(accountId, wearerSubjectId, deviceId, batchId,
                leaseOwner, "UPLOAD_SERVER_REJECTED", "上传批次归属与凭证不一致", now);
        return ownershipViolationFailure(accountId);
    }

    /**
     * Shared by the credential-mismatch check at start and by batch isolation; both report
     * UPLOAD_SERVER_REJECTED with the same message.
     */
    @NonNull
    private static Result ownershipViolationFailure(@NonNull String accountId) {
        WatchUploadEventHub.publishFailure(accountId, "UPLOAD_SERVER_REJECTED",
                "上传批次归属与凭证不一致");
        return Result.failure(new Data.Builder().putString(OUTPUT_ERROR_CODE, "UPLOAD_SERVER_REJECTED").build());
    }

    /**
     * Factory for the currently stored endpoint; used for the logged URL and the handover outbox,
     * not for the post itself.
     */
    @NonNull
    private static WatchApiUrlFactory apiUrlFactory(@NonNull Context context) {
        return WatchApiEndpointStore.createFactory(context);
    }

    /**
     * Serializes a full request for the candidate records and returns its UTF-8 byte count; for
     * example, 1,000 ASCII characters of JSON measure 1,000 bytes, while each Chinese character
     * counts as three.
     */
    private static int serializedRequestBytes(@NonNull String batchId, @NonNull String deviceId,
            @NonNull DeviceSyncCredential credential, @NonNull List<WatchMetricRecord> records) {
        return new Gson().toJson(WatchUploadRequestFactory.create(batchId, deviceId,
                credential.getWearerSubjectId(), credential.getCredentialVersion(), records))
                .getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * 首条归属与凭证显式声明不一致的记录；返回 null 表示整批归属与凭证一致。
     */
    @Nullable
    private static WatchMetricRecord firstOwnershipViolationRecord(@NonNull String accountId,
            @NonNull String wearerSubjectId, @NonNull DeviceSyncCredential credential,
            @NonNull List<WatchMetricRecord> records) {
        for (WatchMetricRecord record : records) {
            String recordAccountId = record.getAccountId();
            String recordWearerSubjectId = record.getWearerSubjectId();
            // 缺归属字段的旧记录不在此隔离，交由契约校验单条拒绝。
            if (recordAccountId == null || recordWearerSubjectId == null) {
                continue;
            }
            // Both the worker inputs and the credential are checked, so a record that matches one
            // but not the other is still a violation.
            if (!accountId.equals(recordAccountId) || !wearerSubjectId.equals(recordWearerSubjectId)
                    || !credential.matchesOwnership(recordAccountId, recordWearerSubjectId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * 首条会被上传契约拒绝的记录；返回 null 表示整批可装箱。
     */
    @Nullable
    private static WatchMetricRecord firstInvalidMetricRecord(@NonNull String batchId, @NonNull String deviceId,
            @NonNull DeviceSyncCredential credential, @NonNull List<WatchMetricRecord> records) {
        // Each record is tried alone in a one-element request, so the record that makes the
        // factory throw is known exactly.
        for (WatchMetricRecord record : records) {
            try {
                WatchUploadRequestFactory.create(batchId, deviceId, credential.getWearerSubjectId(),
                        credential.getCredentialVersion(), List.of(record));
            } catch (WatchUploadRequestFactory.LegacyRecordWithoutSubjectException subjectMissing) {
                return findRecordByRawRecordId(records, subjectMissing.getRawRecordId());
            } catch (RuntimeException contractViolation) {
                return record;
            }
        }
        return null;
    }

    /**
     * A linear search by raw record id; the first-record fallback means a non-empty list always
     * yields a record to reject.
     */
    @Nullable
    private static WatchMetricRecord findRecordByRawRecordId(@NonNull List<WatchMetricRecord> records,
            @NonNull String rawRecordId) {
        for (WatchMetricRecord record : records) {
            if (record.getRawRecordId().equals(rawRecordId)) {
                return record;
            }
        }
        // 未找到时兜底返回首条。
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The same test firstOwnershipViolationRecord uses to skip records, so the records it passed
     * over get the legacy reason here.
     */
    private static boolean isLegacyRecordMissingSubject(@NonNull WatchMetricRecord record) {
        return record.getAccountId() == null || record.getWearerSubjectId() == null;
    }

    /**
     * The first claimed record is rejected as oversized and the rest are released; for example,
     * 500 claimed gives 1 rejected and 499 released.
     */
    private static void rejectOversizedRecordAndReleaseRemaining(@NonNull WatchMetricRecordDao dao,
            @NonNull String accountId, @NonNull String wearerSubjectId, @NonNull String deviceId,
            @NonNull String batchId, @NonNull String leaseOwner,
            @NonNull List<WatchMetricRecord> claimedRecords) {
        long now = System.currentTimeMillis();
        dao.markRejectedByRawRecordIdForOwnership(accountId, wearerSubjectId, deviceId, batchId,
                leaseOwner, claimedRecords.get(0).getRawRecordId(),
                "单条记录序列化后超过 2MB 上传上限", now);
        releaseRecordsForNextBatch(dao, accountId, wearerSubjectId, deviceId, batchId, leaseOwner,
                claimedRecords.subList(1, claimedRecords.size()));
    }

    /**
     * An empty list skips the DAO call, which is the case when the whole claimed batch fits under
     * the size limit.
     */
    private static void releaseRecordsForNextBatch(@NonNull WatchMetricRecordDao dao,
            @NonNull String accountId, @NonNull String wearerSubjectId, @NonNull String deviceId,
            @NonNull String batchId, @NonNull String leaseOwner,
            @NonNull List<WatchMetricRecord> records) {
        if (records.isEmpty()) {
            return;
        }
        dao.releaseUnsubmittedRecordsForRebatchByOwnership(accountId, wearerSubjectId, deviceId,
                batchId, leaseOwner, rawRecordIds(records), System.currentTimeMillis());
    }

    /**
     * The cutoff is now minus 604,800,000 ms; for example, now = 1,000,000,000 passes a cutoff of
     * 395,200,000.
     */
    private static void deleteExpiredUploadedRecords(@NonNull WatchMetricRecordDao dao) {
        long cutoffMillis = System.currentTimeMillis() - UPLOADED_RECORD_RETENTION_MILLIS;
        dao.deleteUploadedBefore(cutoffMillis);
    }

    /**
     * The common failure exit for credential problems. The exception only decides the log level;
     * the event and output code are DEVICE_CREDENTIAL_EXPIRED even for load errors that the ops
     * log records as DEVICE_CREDENTIAL_INVALID.
     */
    @NonNull
    private static Result rebindRequired(@NonNull String accountId,
            @Nullable RuntimeException credentialError) {
        if (credentialError != null) {
            Log.e(TAG, "设备同步凭证已失效，需要重新绑定手表", credentialError);
        } else {
            Log.w(TAG, "设备同步凭证不可用，需要重新绑定手表");
        }
        String message = "设备同步凭证已失效，需要重新绑定手表";
        WatchUploadEventHub.publishFailure(accountId, "DEVICE_CREDENTIAL_EXPIRED", message);
        return Result.failure(new Data.Builder()
                .putString(OUTPUT_ERROR_CODE, "DEVICE_CREDENTIAL_EXPIRED")
                .build());
    }

    /**
     * 标记手表需重绑。
     *
     * @param applicationContext 应用上下文
     * @param memberId 当前登录成员 ID
     */
    private static void markRebindRequired(@NonNull Context applicationContext, @Nullable String memberId) {
        new WatchBindingStateStore(applicationContext).markRebindRequired(memberId);
    }

    /**
     * Keeps the order of the input records.
     */
    @NonNull
    private static List<String> rawRecordIds(@NonNull List<WatchMetricRecord> records) {
        List<String> rawRecordIds = new ArrayList<>(records.size());
        for (WatchMetricRecord record : records) {
            rawRecordIds.add(record.getRawRecordId());
        }
        return rawRecordIds;
    }

    /**
     * Only records whose outcome is REJECTED enter the map; any other outcome is left out, and a
     * repeated raw id keeps the later reason.
     */
    @NonNull
    private static Map<String, String> rejectionReasons(@NonNull List<WatchMetricRecord> records,
            @NonNull UploadBusinessResult businessResult) {
        Map<String, String> rejectionReasons = new HashMap<>();
        for (WatchMetricRecord record : records) {
            String rawRecordId = record.getRawRecordId();
            if (businessResult.outcomeFor(rawRecordId) == UploadRecordOutcome.REJECTED) {
                rejectionReasons.put(rawRecordId, businessResult.rejectionReasonFor(rawRecordId));
            }
        }
        return rejectionReasons;
    }

    /**
     * Whitespace-only strings count as blank, for example "  ".
     */
    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * The token is passed as read, without the blank check that tryReissueAfterCredentialFailure
     * applies. The submitter's boolean is returned as is, and doWork treats true as a reason to
     * defer the run.
     */
    private boolean submitPendingHandoverOutbox(@NonNull String accountId) {
        String accessToken = WatchSessionTokenHolder.getUserAccessToken();
        HandoverOutboxSubmitter submitter = HandoverOutboxSubmitter.createDefault(
                WatchSyncDatabase.getInstance(getApplicationContext(),
                                new InstallationDatabaseKeyProvider(getApplicationContext()))
                        .wearerHandoverOutboxDao(),
                apiUrlFactory(getApplicationContext()));
        return submitter.submitPendingForAccount(accountId, accessToken);
    }
}
