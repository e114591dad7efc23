/*
 * Immutable holder of sex, height, weight, age and step target. It is built only through
 * createIfComplete, which returns null unless every value is present and in range.
 */
package com.bridatra.watch.bridge;

/** 已完成范围校验的手表人物刷新参数。 */
public final class WatchPersonProfile {
    private final String sex;
    private final int heightCm;
    private final int weightKg;
    private final int age;
    private final int targetSteps;

    private WatchPersonProfile(
            String sex,
            int heightCm,
            int weightKg,
            int age,
            int targetSteps
    ) {
        this.sex = sex;
        this.heightCm = heightCm;
        this.weightKg = weightKg;
        this.age = age;
        this.targetSteps = targetSteps;
    }

    /** 任一字段缺失或越界时拒绝整次人物刷新。 */
    public static WatchPersonProfile createIfComplete(
            String sex,
            Integer heightCm,
            Integer weightKg,
            Integer age,
            Integer targetSteps
    ) {
        // The null checks come first, so the later unboxing into isInRange cannot throw. Bounds
        // are inclusive: height 80–250, weight 20–300, age 1–120, steps 0–100000. Sex must be
        // exactly lower-case "male" or "female". For example, height 250 passes, 251 gives null,
        // and "Male" gives null.
        if (sex == null || heightCm == null || weightKg == null || age == null || targetSteps == null
                || (!"male".equals(sex) && !"female".equals(sex))
                || !isInRange(heightCm, 80, 250) || !isInRange(weightKg, 20, 300)
                || !isInRange(age, 1, 120) || !isInRange(targetSteps, 0, 100000)) return null;
        return new WatchPersonProfile(sex, heightCm, weightKg, age, targetSteps);
    }

    public String getSex() { return sex; }
    public int getHeightCm() { return heightCm; }
    public int getWeightKg() { return weightKg; }
    public int getAge() { return age; }
    public int getTargetSteps() { return targetSteps; }

    private static boolean isInRange(int value, int minimum, int maximum) {
        return value >= minimum && value <= maximum;
    }
}
