package com.zalnoren.util.parser;

import java.io.OutputStream;

/**
 * Interface for the parser service.
 * 
 */
public interface ParserService {

  /** Default service method. Please read the specific 
   * service implementation description for method details. */
  public void setOutputStream(OutputStream os);
  
  /** Default service method. Please read the specific 
   * service implementation description for method details. */
  public void parseCommand(String line);
  
  /** Default service method. Please read the specific 
   * service implementation description for method details. */
  public ParserService getInstance();

  /**
   * Release the parser
   */
  public void release();
}
