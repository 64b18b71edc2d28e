package com.velrerix.insight.command;

import com.velrerix.insight.util.ListUtil;
import com.velrerix.insight.util.MapUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * This command represents a set of {@link Command}s of any type
 * wrapped into one command for the convenience of batching on the agent side.
 *
 */
public class MultiCommand implements WrapperCommand {
	/**
	 * Fixed serial id, so changing fields breaks deserialisation of instances that were serialised
	 * earlier.
	 */
	private static final long serialVersionUID = -8048987488835408968L;
	private List<Command> commands;

	/**
	 * No-arg constructor, leaving commands null; the size-based methods treat that as empty.
	 */
	@SuppressWarnings("unused")
	MultiCommand() {
	}

	@Override
	public CommandType getCommandType() {
		return CommandType.UNKNOWN;
	}

	public MultiCommand(List<Command> commandsList){
		// Keeps the caller's list itself, not a copy, so later changes to that list show through.
		this.commands = commandsList;
	}
	
	/* (non-Javadoc)
	 * @see com.velrerix.insight.command.WrapperCommand#getCommands()
	 */
	@Override
	public List<Command> getCommands() {
		return commands;
	}
	/*
	 * Groups the wrapped commands by their type. If all of them share the
	 * same type, the result maps that type to this command; otherwise each
	 * type maps to its single command or to a new multi command holding
	 * all the commands of that type.
	 */
	public Map<CommandType,Command> mapCommandsByKeys(){	
		List<? extends Command> cmdsList = getCommands();
		// A null or empty list gives an empty, immutable map.
		if(ListUtil.size(cmdsList) <= 0){
			return Collections.emptyMap();
		}
		
		Command firstCommand = cmdsList.get(0);
		CommandType firstType = firstCommand.getCommandType();
		for (int index = 1; index < cmdsList.size(); index++) {
			Command cmd = cmdsList.get(index);
			CommandType cmdType = cmd.getCommandType();
            // The first mismatch hands the whole list to static grouping. Only a uniform list maps
            // to this very instance.
            if (!firstType.equals(cmdType)) {
                return createGroupedCommandByKey(cmdsList);
            }
        }

        return Collections.singletonMap(firstType, this);
	}
	
	@Override
	public int hashCode()
	{
		// Hash is just the element count. It agrees with equals, since equal lists have equal
		// sizes.
		return ListUtil.size(getCommands());
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
	
		final MultiCommand other=(MultiCommand) obj;
		return ListUtil.compareCollections(getCommands(), other.getCommands());
	}

	@Override
	public String toString () {
		return "MultiCommand[num.=" + ListUtil.size(getCommands()) + "]";
	}
	
	public static final Map<CommandType,Command> createGroupedCommandByKey (Collection<? extends Command> commands) {
		Map<CommandType,List<Command>> commandListsByType=mapCommandsByKeys(commands);
		// An EnumMap keeps keys in enum declaration order. A group of one is unwrapped; larger
		// groups get a new MultiCommand.
		if (MapUtil.size(commandListsByType) <= 0) {
			return Collections.emptyMap();
		}
		
		Map<CommandType,Command>  commandsByType=new EnumMap<CommandType,Command>(CommandType.class);
		for (CommandType commandType : commandListsByType.keySet()) {
			List<Command>	group=commandListsByType.get(commandType);
			commandsByType.put(commandType, (group.size() == 1) ? group.get(0) : new MultiCommand(group));
		}
		
		return commandsByType;
	}
	
	public static final Map<CommandType,List<Command>> mapCommandsByKeys (Collection<? extends Command> commands) {
		if (ListUtil.size(commands) <= 0) {
			return Collections.emptyMap();
		}
		
		Map<CommandType,List<Command>> commandListsByType=new EnumMap<CommandType,List<Command>>(CommandType.class);
		for (Command command : commands) {
			CommandType	commandType=command.getCommandType();
			List<Command>	group=commandListsByType.get(commandType);
			if (group == null) {
				// Sized to the full input so no group ever has to resize. Insertion order within
				// each type is kept.
				group = new ArrayList<Command>(commands.size());
				commandListsByType.put(commandType, group);
			}
			group.add(command);
		}
		
		return commandListsByType;
	}
}
