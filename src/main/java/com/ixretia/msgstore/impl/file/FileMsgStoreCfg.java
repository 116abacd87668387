package com.ixretia.msgstore.impl.file;

import com.ixretia.msgstore.MsgStoreCfg;

/**
 * Adds file-specific settings to MsgStoreCfg: the repository path and the safe-load flag. Safe
 * load is a Boolean object, so a caller unboxing it gets a NullPointerException when it is null.
 */
public interface FileMsgStoreCfg extends MsgStoreCfg {
    
    public String getRepositoryPath();
    public void setRepositoryPath(String path);
    
    /**
       Returns the "safe load" mode of the message store. In this mode the messages
       from records are loaded into memory as a buffer. This member
       should be set to <code>true</code> only if the message store is not handling
       large messages because each load causes file reading into a buffer that remains in the memory.
    */
    public Boolean isSafeLoad();
    
    /**
       <p>Configures the file based message store to load the messages into memory (safe load).</p>
       
       <p>The "safe load" will cause buffering of the message record messages into the memory.</p>
       
       <p>This member should be set to <code>true</code> only if the
       message store is not handling large messages because each load causes file reading
       into a buffer that remains in the memory.</p>
    */
    public void setSafeLoad(Boolean flag);
}
