package com.ellefen.util;

/**
 * Base class of the security contexts: it keeps the name of the target
 * that the context authenticates to.
 */
public abstract class UtilSecurityContext
{
   protected String targetName;

   public UtilSecurityContext(String targetName)
   {
      this.targetName = targetName;
   }
}
