/*
 * Maps a partner entry of which only the Pid is read, bound through its capitalised JSON name;
 * every other key in the response is ignored.
 */
package com.garravan.integration.cpi.entity.partner_directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Entry of /api/v1/Partners.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
public class Partner implements Serializable {

    @JsonProperty("Pid")
    private String pid;
}
