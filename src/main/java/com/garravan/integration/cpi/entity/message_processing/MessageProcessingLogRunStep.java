package com.garravan.integration.cpi.entity.message_processing;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class MessageProcessingLogRunStep implements Serializable {
}
