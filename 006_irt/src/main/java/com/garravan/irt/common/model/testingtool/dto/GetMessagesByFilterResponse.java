/*
 * Holds a message filter result; the all-args constructor takes the count first and the list
 * second, following field order.
 */
package com.garravan.irt.common.model.testingtool.dto;

import com.garravan.irt.common.model.Message;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class GetMessagesByFilterResponse {

    private int totalCountOfMessages;

    private List<Message> messages;
}
