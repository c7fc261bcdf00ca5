package com.syrobex.common.utilities.lib;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Provider;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FileDescriptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

public class PrecomputedMessageRegistry implements MessageRegistry
{
  private final TreeMap<String, Descriptor> mFullNameToDescriptor = Maps.newTreeMap();
  private final TreeMap<String, FileDescriptor> mOuterClassNameToFileDescriptor = Maps.newTreeMap();
  private final Set<String> mLoadedStructures = Sets.newHashSet();
  private final TreeMap<String, String> mFullNameToOuterClassName;
  private final TreeMap<String, String> mLoadableMessageIdToFullName;
  private final MessageRegistryRemoteCommandTool mRemoteCommandTool;

  @AssistedInject
  PrecomputedMessageRegistry(@Assisted final Consumer<MessageVisitor> visit,
                             final Provider<MessageRegistryRemoteCommandTool> remoteCommandToolProvider)
  {
    Preconditions.checkNotNull(visit);
    mRemoteCommandTool = Preconditions.checkNotNull(remoteCommandToolProvider).get();

    final TreeMap<String, String> fullNameToOuterClassName = Maps.newTreeMap();
    final TreeMap<String, String> loadableMessageIdToFullName = Maps.newTreeMap();
    final MessageVisitor visitor = (fullName,
                                    outerClassName,
                                    loadableMessageId,
                                    protocolWireId,
                                    commandWireId,
                                    commandClassId,
                                    invariant) ->
    {
      fullNameToOuterClassName.put(fullName, outerClassName);
      if (loadableMessageId != null)
      {
        loadableMessageIdToFullName.put(loadableMessageId, fullName);
      }

      if (isCommand(protocolWireId, commandWireId, commandClassId))
      {
        mRemoteCommandTool.addRemoteCommand(protocolWireId,
                                            commandWireId,
                                            UUID.fromString(commandClassId),
                                            invariant,
                                            fullName);
      }
    };
    visit.accept(visitor);

    mFullNameToOuterClassName = fullNameToOuterClassName;
    mLoadableMessageIdToFullName = loadableMessageIdToFullName;
  }

  @Override
  public Optional<Descriptor> getDescriptorByFullName(final String fullName)
  {
    Preconditions.checkNotNull(fullName);

    final Descriptor descriptor = mFullNameToDescriptor.get(fullName);
    if (descriptor != null)
    {
      return Optional.of(descriptor);
    }

    final String outerClassName = mFullNameToOuterClassName.get(fullName);
    if (outerClassName == null)
    {
      return Optional.empty();
    }
    loadOuterClassDescriptors(outerClassName);
    return Optional.ofNullable(mFullNameToDescriptor.get(fullName));
  }

  @Override
  public Map<String, Descriptor> getDescriptorsByMessageName()
  {
    loadAllDescriptors();
    return ImmutableMap.copyOf(mFullNameToDescriptor);
  }

  @Override
  public Collection<FileDescriptor> getFileDescriptors()
  {
    loadAllDescriptors();
    return mOuterClassNameToFileDescriptor.values();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<Descriptor> getDescriptorByLoadableId(final UUID uuid)
  {
    final String fullName = mLoadableMessageIdToFullName.get(uuid.toString());
    if (fullName == null)
    {
      return Optional.empty();
    }

    return getDescriptorByFullName(fullName);
  }

  @Override
  public Optional<Descriptor> getDescriptorByCommandIds(final int protocolWireId, final int commandWireId)
  {
    return mRemoteCommandTool.getRemoteCommand(protocolWireId, commandWireId)
                             .map(this::getDescriptorByFullName)
                             .orElse(Optional.empty());
  }

  @Override
  public Optional<UUID> getCommandClassByCommandIds(final int protocolWireId, final int commandWireId)
  {
    return mRemoteCommandTool.getRemoteCommandClass(protocolWireId, commandWireId);
  }

  @Override
  public Optional<Descriptor> getDescriptorByCommandClass(final UUID commandClass)
  {
    return mRemoteCommandTool.getRemoteCommand(commandClass)
                             .map(this::getDescriptorByFullName)
                             .orElse(Optional.empty());
  }

  @Override
  public List<UUID> getRemoteCommandClassIds()
  {
    return mRemoteCommandTool.getRemoteCommandClassIds();
  }

  @FunctionalInterface
  public interface MessageVisitor
  {
    void visit(String fullName,
               String outerClassName,
               String loadableMessageId,
               Integer protocolWireId,
               Integer commandWireId,
               String commandClassId,
               Boolean invariant);
  }

  private boolean isCommand(final Integer protocolWireId, final Integer commandWireId, final String commandClassId)
  {
    if (commandWireId == null)
    {
      Preconditions.checkArgument(commandClassId == null,
                    "Missing command wire ID for command with class %s", commandClassId);
      return false;
    }

    Preconditions.checkArgument(protocolWireId != null, "Missing protocol wire ID for command wire ID %s and class %s",
                                          commandWireId, commandClassId);
    Preconditions.checkArgument(commandClassId != null, "Missing command class ID for command wire ID %s and protocol id %s",
                                          commandWireId, protocolWireId);
    return true;
  }

  private void loadAllDescriptors()
  {
    Sets.newHashSet(mFullNameToOuterClassName.values()).forEach(this::loadOuterClassDescriptors);
  }

  private void loadOuterClassDescriptors(final String outerClassName)
  {
    if (!outerClassName.startsWith("com.syrobex"))
    {
      // skip classes which do not contain generated descriptors
      // These classes may not have the getDescriptor() or getDescriptorMap() methods generated.
      return;
    }
    try
    {
      tryLoadOuterClassDescriptors(outerClassName);
    }
    catch (final ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException exception)
    {
      final String msg = "Error initializing MessageRegistry: " +
                           "Could not call getDescriptorMap() method of outer class "
                           + outerClassName + ": " + exception.toString();
      throw new IllegalStateException(msg, exception);
    }
  }

  @SuppressWarnings("unchecked") // Invoked method should map to the descriptor format.
  private void tryLoadOuterClassDescriptors(final String outerClassName) throws ClassNotFoundException,
                                                                                NoSuchMethodException,
                                                                                IllegalAccessException,
                                                                                InvocationTargetException
  {
    if (mLoadedStructures.contains(outerClassName))
    {
      return;
    }

    final Class<?> structuresClass = Class.forName(outerClassName);
    final Method getFileDescriptor = structuresClass.getMethod("getDescriptor");
    final Method getDescriptorMap = structuresClass.getMethod("getDescriptorMap");

    final FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptor.invoke(null);
    synchronized (mOuterClassNameToFileDescriptor)
    {
      mOuterClassNameToFileDescriptor.put(outerClassName, fileDescriptor);
    }

    final Map<String, Descriptor> entries = (Map<String, Descriptor>) getDescriptorMap.invoke(null);
    synchronized (mFullNameToDescriptor)
    {
      mFullNameToDescriptor.putAll(entries);
    }
  }
}
