package com.garravan.integration.cpi.entity.monitoring;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class RuntimeLocationsResponse implements Serializable {
}
