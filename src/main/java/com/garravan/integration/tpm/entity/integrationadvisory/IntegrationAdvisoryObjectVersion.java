package com.garravan.integration.tpm.entity.integrationadvisory;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class IntegrationAdvisoryObjectVersion implements Serializable {
}
