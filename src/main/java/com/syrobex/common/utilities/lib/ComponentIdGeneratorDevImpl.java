package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.UUID;

class ComponentIdGeneratorDevImpl implements ComponentIdGenerator {
   private final IdGenerator mIdGenerator;

   @Inject
   ComponentIdGeneratorDevImpl(final IdGenerator idGenerator) {
      mIdGenerator = Preconditions.checkNotNull(idGenerator);
   }

   /**
    * Generates a random id prefixed with the first character of the enclosing instance's id.
    */
   @Override
   public UUID newId(final UUID parentUuid) {
      // A null parent throws NullPointerException; the prefix is one hex digit, e.g. parent 3f2a…
      // gives "3".
      return mIdGenerator.randomUuidWithPrefix(parentUuid.toString().substring(0, 1));
   }
}
