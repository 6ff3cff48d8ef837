package org.dorvitor.layer0.boot;

/**
 * Told when ModuleManager has finished a sync.
 */
public interface IModuleManagerSyncListener
{
    void syncComplete();
}
