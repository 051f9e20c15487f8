/*
 * Adds no fields; its toString includes the inherited message fields.
 */
package com.garravan.irt.testing.testcase.creation.dto;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@ToString(callSuper = true)
public class B2BScenarioUploadedMessageDto extends AbstractUploadedMessageDto {

}
