/*
 * Holds a result table as column names plus one list of strings per row; either may be null.
 */
package com.garravan.irt.pro.messagestatistics.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class ResultData {

    List<String> columnNames;
    List<List<String>> rowValues;
}
