package com.ixretia.msgstore;

/**
 * The settings of a message store. Each kind of store extends it with its own settings.
 */
public interface MsgStoreCfg {
}
