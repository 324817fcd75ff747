package com.aldero.toolkit.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implements a OrmLite object reference cache to ensure that a unique class instance is maintained while it's live while at the same time
 * allowing us to not bloat memory resources with copies of the same record. This implementation extends OrmLite's own by allowing
 * post-construction injection.
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache
{
  @Inject ObjectGraph applicationGraph;
  
  @Inject
  public ModelObjectCache()
  {
    // true makes the cache hold weak references, so an entry disappears once nothing else
    // references the object.
    super(true);
  }

  /**
   * Caches the object and, if it asks for it, injects and post-constructs it.
   */
  @Override
  public <T, ID> void put(Class<T> clazz, ID id, T data)
  {
    // The identity check means re-putting the same instance is skipped. Injection and
    // postConstruct run at most once per cached instance.
    if (get(clazz, id) != data)
    {
      super.put(clazz, id, data);
      if (data instanceof PostConstruct && ((PostConstruct)data).shouldPostConstruct())
      {
        // Injection comes first so postConstruct can use injected fields.
        applicationGraph.inject(data);
        ((PostConstruct)data).postConstruct();
      }
    }
  }
  
  /**
   * Caches the object without triggering post-construction.
   */
  public <T, ID> void silentPut(Class<T> clazz, ID id, T data)
  {
    // There is no identity check and no injection here.
    super.put(clazz,  id, data);
  }
}
