// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.simulation;

import com.evmero.protocol.model.datas.FunctionDeviceSupportData;
import com.evmero.protocol.model.datas.PersonInfoData;
import com.evmero.protocol.model.datas.TimeData;
import com.evmero.protocol.model.enums.EFunctionStatus;
import com.evmero.protocol.model.enums.ELanguage;
import com.evmero.protocol.model.enums.ESex;
import com.evmero.protocol.model.enums.EUIFromType;
import com.evmero.protocol.model.enums.EWomenStatus;
import com.evmero.protocol.model.settings.CustomSettingData;
import com.evmero.protocol.model.settings.WomenSetting;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

/**
 * One watch of the watch file and its current state. Writes from the app change the fields here,
 * and later reads return what was written. Only the simulation thread touches a watch after it
 * has been loaded.
 */
public final class SimulatedWatch {
    public final String name;
    public final String mac;
    public final int rssi;
    public final String password;
    public final int watchDay;
    public final int originProtocolVersion;
    public final EFunctionStatus sportModel;
    public final EFunctionStatus multSportModel;
    public final int sportModelDay;
    public final Capabilities capabilities;
    public final HealthRecords records;
    /** How many built-in faces the watch has; a DEFAULT style index must be below it. */
    public final int styleCount;

    public CustomSettingData customSetting;
    public WomenSetting womenSetting;
    public ELanguage language;
    public PersonInfoData person;
    public int screenIndex;
    public EUIFromType screenType;
    public boolean hasCustomFace;
    public int[] watchIds;
    public boolean heartWarningOpen;
    public int heartWarningHigh;
    public int heartWarningLow;

    SimulatedWatch(JsonObject json, LocalDateTime loadedAt) {
        name = Json.requireText(json, "name", "watch");
        String where = "watch \"" + name + "\"";
        mac = Json.requireText(json, "mac", where).toUpperCase(Locale.ROOT);
        rssi = Json.integer(json, "rssi", -60);
        password = Json.requireText(json, "password", where);
        if (!password.matches("\\d{4}")) {
            throw new IllegalArgumentException(where + ": the password must be four digits");
        }
        watchDay = Json.integer(json, "watchDay", 3);
        originProtocolVersion = Json.integer(json, "originProtocolVersion", 3);
        JsonObject functions = Json.object(json, "functions");
        sportModel = Json.constant(EFunctionStatus.class, functions, "sportModel", EFunctionStatus.UNSUPPORT);
        multSportModel = Json.constant(EFunctionStatus.class, functions, "multSportModel", EFunctionStatus.UNSUPPORT);
        sportModelDay = Json.integer(functions, "sportModelDay", 0);
        capabilities = new Capabilities(Json.object(json, "capabilities"), originProtocolVersion);
        records = new HealthRecords(Json.object(json, "records"), loadedAt);

        LocalDate loadDay = loadedAt.toLocalDate();
        customSetting = CustomSettings.fromJson(Json.object(json, "customSetting"));
        womenSetting = Json.has(json, "womenSetting") ? women(json.getAsJsonObject("womenSetting"), loadDay) : null;
        language = Json.constant(ELanguage.class, json, "language", null);
        person = Json.has(json, "person") ? person(json.getAsJsonObject("person")) : null;
        JsonObject screen = Json.object(json, "screenStyle");
        styleCount = Json.integer(screen, "styleCount", 1);
        screenIndex = Json.integer(screen, "index", 0);
        screenType = Json.constant(EUIFromType.class, screen, "type", EUIFromType.DEFAULT);
        hasCustomFace = Json.bool(screen, "customFace", screenType == EUIFromType.CUSTOM);
        int[] ids = Json.ints(screen, "watchIds");
        watchIds = ids == null ? new int[0] : ids;
        JsonObject warning = Json.object(json, "heartWarning");
        heartWarningOpen = Json.bool(warning, "open", false);
        heartWarningHigh = Json.integer(warning, "high", 120);
        heartWarningLow = Json.integer(warning, "low", 45);
    }

    /** What the watch reports about itself once the password is right. */
    public FunctionDeviceSupportData functionSupport() {
        FunctionDeviceSupportData data = new FunctionDeviceSupportData();
        data.setWathcDay(watchDay);
        data.setOriginProtcolVersion(originProtocolVersion);
        data.setSportmodelday(sportModelDay);
        data.setSportModel(sportModel);
        data.setMultSportModel(multSportModel);
        return data;
    }

    public boolean hasSportModel() {
        return supported(sportModel) || supported(multSportModel);
    }

    private static boolean supported(EFunctionStatus status) {
        return status == EFunctionStatus.SUPPORT
                || status == EFunctionStatus.SUPPORT_OPEN
                || status == EFunctionStatus.SUPPORT_CLOSE;
    }

    /**
     * {"status": "MENES", "periodDays": 5, "cycleDays": 28, "lastPeriodStart": 12, "dueDate": ...,
     * "babyBirthday": ..., "babySex": "WOMEN"}; the dates are days before the load day or
     * "yyyy-MM-dd".
     */
    private static WomenSetting women(JsonObject json, LocalDate loadDay) {
        EWomenStatus status = Json.constant(EWomenStatus.class, json, "status", EWomenStatus.NONE);
        WomenSetting setting = new WomenSetting(status, Json.integer(json, "periodDays", 0),
                Json.integer(json, "cycleDays", 0), date(json, "lastPeriodStart", loadDay));
        setting.setConfinementDay(date(json, "dueDate", loadDay));
        setting.setBabyBirthday(date(json, "babyBirthday", loadDay));
        setting.setBabySex(Json.constant(ESex.class, json, "babySex", null));
        return setting;
    }

    private static TimeData date(JsonObject json, String key, LocalDate loadDay) {
        return Json.has(json, key) ? Times.timeData(Times.day(json.get(key), loadDay)) : null;
    }

    /** {"sex": "WOMEN", "heightCm": 163, "weightKg": 55, "age": 34, "targetSteps": 8000}. */
    private static PersonInfoData person(JsonObject json) {
        return new PersonInfoData(Json.constant(ESex.class, json, "sex", ESex.MAN), Json.integer(json, "heightCm", 0),
                Json.integer(json, "weightKg", 0), Json.integer(json, "age", 0), Json.integer(json, "targetSteps", 0));
    }
}
