/*
 * Holds a workbook's id, name, path, template, app, user and partition elements, and converts them
 * to and from JSON with Gson. fromJson treats every top-level key as optional, leaving null or -1.
 * toJsonString writes only non-empty values, so the two round-trip. description builds a short
 * label naming either the user or the partitions.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class WorkbookInfo
{
    /**
     * -1 means no id; toJsonString leaves it out and fromJson returns it for a missing "id".
     */
    private int         _id         = -1;
    private String      _name       = null;
    private String      _path       = null;
    private String      _template   = null;
    private String      _app        = null;
    private String      _user       = null;
    /**
     * Never null: it starts empty, and constructors only append to it.
     */
    private List<PartitionElement> 
                        _partitions = new ArrayList<PartitionElement>();
    
    public static WorkbookInfo fromJson(String jsonStr)
    {
        // Null or empty input gives null rather than an empty workbook.
        if (StringUtils.isEmpty(jsonStr)) {
        	return null;
        }
        
        // Gson throws if the text is not a JSON object.
        JsonObject jobj = new JsonParser().parse(jsonStr).getAsJsonObject();
        
        int id = -1;
        JsonElement jelem = jobj.get("id");
        if (null != jelem) {
            // getAsInt needs a numeric value; a non-numeric "id" makes Gson throw.
            id = jelem.getAsInt();
        }
        
        String name = null;
        jelem = jobj.get("workspace_name");
        if (null != jelem) {
            name = jelem.getAsString();
        }
        
        String path = null;
        jelem = jobj.get("workspace_filepath");
        if (null != jelem) {
            path = jelem.getAsString();
        }
        
        String template = null;
        jelem = jobj.get("template");
        if (null != jelem) {
            template = jelem.getAsString();
        }
        
        String app = null;
        jelem = jobj.get("app");
        if (null != jelem) {
            app = jelem.getAsString();
        }
        
        String user = null;
        jelem = jobj.get("username");
        if (null != jelem) {
            user = jelem.getAsString();
        }
        
        List<PartitionElement> partitions = new ArrayList<PartitionElement>();
        jelem = jobj.get("partition_element");
        if (null != jelem) {
            JsonArray partitionArr = jelem.getAsJsonArray();
            // Each partition must have "level" and "id"; a missing "label" falls back to the id,
            // so {"level":"L","id":"7"} gets label "7".
            for (int i=0; i<partitionArr.size(); ++i) {
                JsonObject pobj = partitionArr.get(i).getAsJsonObject();
                String level = pobj.get("level").getAsString();
                String partitionId = pobj.get("id").getAsString();
                String label = partitionId;
                jelem = pobj.get("label");
                if (null != jelem) {
                    label = jelem.getAsString();
                }
                partitions.add(new PartitionElement(partitionId, level, label));
            }
        }
        
        // The top-level key names differ from the field names: workspace_name maps to name and
        // workspace_filepath to path.
        return new WorkbookInfo(id, name, path, template, app, user, partitions);    
    }
    
    
    public WorkbookInfo(int id, String name, String path, String template, 
                        String app, String user, List<PartitionElement> partitions)
    {
        _id         = id;
        _name       = name;
        _path       = path;
        _template   = template;
        _app        = app;
        _user       = user;
        // The entries are copied into this object's own list; a null list leaves it empty.
        if (null != partitions) {
        	_partitions.addAll(partitions);
        }
    }
    
    
    /**
     * This constructor leaves the path null and the partitions empty, and uses -1 for the id.
     */
    public WorkbookInfo(String name, String template, String app, String user)
    {
        _id = -1;
        _name = name;
        _template = template;
        _app = app;
        _user = user;
    }
    
    
    public int getId()
    {
        return _id;
    }
    
    
    public String getName()
    {
        return _name;
    }
    
    
    public String getPath()
    {
        return _path;
    }
    
    
    public String getTemplate()
    {
        return _template;
    }
    
    
    public String getApp()
    {
        return _app;        
    }
    
    
    public String getUser()
    {
        return _user;        
    }


    public List<PartitionElement> getPartitions()
    {
        // The internal list itself is returned, so changes made by the caller show up in this
        // object and in its JSON.
        return _partitions;
    }
    
    
    public String description()
    {
        // A null app or template appears as "null" in the text.
        StringBuilder desc = new StringBuilder();
        desc.append(_app).append(":").append(_template);
        // A non-empty user wins: app "a", template "t", user "u" gives "a:t (user=u)". Otherwise
        // each partition's description is followed by a space, as in "a:t (partitions=p1 p2 )".
        if (!StringUtils.isEmpty(_user)) {
        	desc.append(" (user=").append(_user).append(")");
        } else {
        	desc.append(" (partitions=");
        	if (null != _partitions) {
        		for (PartitionElement pe : _partitions) {
        			desc.append(pe.description()).append(" ");
        		}
        	}
        	desc.append(")");
        }
        return desc.toString();
    }


    /**
     * Empty strings and an id of -1 are left out, so fromJson reads them back as null and -1.
     * A partition's empty label is left out the same way; its id and level, which fromJson
     * requires, are always written.
     */
    public String toJsonString()
    {
        JsonObject jobj = new JsonObject();
        if (!StringUtils.isEmpty(_app)) {
            jobj.addProperty("app", _app);
        }
        if (!StringUtils.isEmpty(_template)) {
            jobj.addProperty("template", _template);
        }
        if (!StringUtils.isEmpty(_name)) {
            jobj.addProperty("workspace_name", _name);
        }
        if (!StringUtils.isEmpty(_path)) {
            jobj.addProperty("workspace_filepath", _path);
        }
        if (!StringUtils.isEmpty(_user)) {
            jobj.addProperty("username", _user);
        }
        // Only -1 is left out, so an id of 0 or a negative id other than -1 is still written.
        if (_id != -1) {
            jobj.addProperty("id", _id);
        }
        
        // An empty list writes no "partition_element" key, which fromJson reads back as an empty
        // list.
        if (null != _partitions && !_partitions.isEmpty()) {
            JsonArray arr = new JsonArray();
            
            for (PartitionElement pe : _partitions) {
                JsonObject pobj = new JsonObject();
                pobj.addProperty("id", pe.getId());
                pobj.addProperty("level", pe.getLevel());
                if (!StringUtils.isEmpty(pe.getLabel())) {
                    pobj.addProperty("label", pe.getLabel());
                }
                arr.add(pobj);
            }
            
            jobj.add("partition_element", arr);
        }
        
        return jobj.toString();
    }
}
