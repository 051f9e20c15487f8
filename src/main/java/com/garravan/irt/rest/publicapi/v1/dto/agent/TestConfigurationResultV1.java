/*
 * Holds connection test results grouped per system. Each SystemEntry owns the Test list of one
 * system, and each Test starts with no status and not finished, and gets its status once it has
 * run. Tests can be cloned to get independent copies.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of testing the connection settings of one or more systems: per system, the list of
 * tests run and their outcome.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class TestConfigurationResultV1 implements Serializable {

    /**
     * Starts as an empty list, so a new result never has a null entries list until a setter
     * replaces it.
     */
    private List<SystemEntry> entries = new ArrayList<>();

    public enum Status {
        SUCCESS,
        ERROR,
        INFORMATION
    }

    /**
     * Tests of one system; groupId is the testConfigurationRunId shared by its tests.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SystemEntry implements Serializable {

        private String systemId;
        private String groupId;
        private List<Test> tests;
    }

    /**
     * One test. The status stays null until the test has run; finished marks a completed test.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class Test implements Serializable, Cloneable {

        private int id;
        private String title;
        private Status status;
        private String errorMsg;
        private boolean finished;
        private String testConfigurationRunId;

        /**
         * Sets only id and title; status, errorMsg and testConfigurationRunId stay null and
         * finished stays false.
         */
        public static Test create(int id, String title) {
            Test test = new Test();
            test.id = id;
            test.title = title;
            return test;
        }

        /**
         * Field-by-field copy. All fields are primitives, Strings or an enum value, so the copy
         * shares nothing mutable with the original.
         */
        @Override
        public Test clone() {
            try {
                return (Test) super.clone();
            } catch (CloneNotSupportedException ex) {
                // Object.clone throws this only for classes that do not implement Cloneable, which
                // this class does.
                throw new IllegalStateException(ex);
            }
        }
    }

}
