/*
 * Immutable holder of a partition's id, level and label; description() renders it as level=id, for
 * example "region=us".
 */
package com.dalbelix.workflow.task;

public class PartitionElement
{
	private String _id = null;
	private String _level = null;
	private String _label = null;

	public PartitionElement(String id,
							String level,
							String label)
	{
		_id = id;
		_level = level;
		_label = label;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public String getLevel()
	{
		return _level;
	}
	
	public String getLabel()
	{
		return _label;
	}
	
	public String description()
	{
		return _level+"="+_id;
	}
}
