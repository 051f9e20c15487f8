/*
 * Lists the prefix operations a parameter mapping rule applies: add, remove or replace.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

public enum RuleType {
    ADD_PREFIX,
    REMOVE_PREFIX,
    REPLACE_PREFIX
}
