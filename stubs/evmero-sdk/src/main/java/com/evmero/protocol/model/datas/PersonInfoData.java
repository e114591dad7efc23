// Stand-in for the watch vendor's SDK, written from the app's callers.

package com.evmero.protocol.model.datas;

import com.evmero.protocol.model.enums.ESex;

/** The wearer's profile as written to the watch: height in cm, weight in kg, age in years. */
public class PersonInfoData {
    private final ESex sex;
    private final int height;
    private final int weight;
    private final int age;
    private final int stepAim;

    public PersonInfoData(ESex sex, int height, int weight, int age, int stepAim) {
        this.sex = sex;
        this.height = height;
        this.weight = weight;
        this.age = age;
        this.stepAim = stepAim;
    }

    public ESex getSex() {
        return sex;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public int getAge() {
        return age;
    }

    public int getStepAim() {
        return stepAim;
    }

    @Override
    public String toString() {
        return "PersonInfoData{sex=" + sex + ", height=" + height + ", weight=" + weight
                + ", age=" + age + ", stepAim=" + stepAim + "}";
    }
}
