/*
 * Standard ComponentIdGenerator. It ignores the parent id and returns the IdGenerator's default
 * random UUID, so the new id has no link to its parent.
 */
package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.UUID;

class ComponentIdGeneratorImpl implements ComponentIdGenerator {
   private final IdGenerator mIdGenerator;

   @Inject
   ComponentIdGeneratorImpl(final IdGenerator idGenerator) {
      mIdGenerator = Preconditions.checkNotNull(idGenerator);
   }

   @Override
   public UUID newId(final UUID parent) {
      return mIdGenerator.defaultRandomUuid();
   }
}
