/*
 * Serializable holder of a titled byte array with Lombok accessors; getString decodes the bytes
 * using the charset named by encoding.
 */
package com.garravan.irt.testing.utils;

import java.io.IOException;
import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ByteArray implements Serializable {

  private static final long serialVersionUID = 1L;

  private String title;
  private byte[] bytes;
  //for String
  private String encoding;

  public String getString() throws IOException {
    return new String(bytes, encoding);
  }
}
