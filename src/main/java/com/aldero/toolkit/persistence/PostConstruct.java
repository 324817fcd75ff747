package com.aldero.toolkit.persistence;

/**
 * Implemented by model objects that need injection and initialization after ORMLite creates them.
 */
public interface PostConstruct
{
  /**
   * Implementers should initialize any resources necessary for the class to function.
   */
  public void postConstruct();
  
  /**
   * This method is called by the ModelObjectCache to decide whether the injection and construction of instance data is required.
   */
  public boolean shouldPostConstruct();
}
