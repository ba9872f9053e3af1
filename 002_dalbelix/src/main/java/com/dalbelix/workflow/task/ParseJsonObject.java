package com.dalbelix.workflow.task;

import com.beust.jcommander.internal.Maps;
import com.beust.jcommander.internal.Sets;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbelix.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Synchronous state-setting task - maps fields in a JSON object to variables
 *    in this workflow. e.g.
 *    <p>
 *    <code>
 *	  {
 *	      "type" : "run",
 *	      "time" : "time/2017/5/2-5:5:5PDT"
 *    }
 *     </code>
 *    <p>
 *    can be bound to variables in a workflow as follows:
 *    <code>
 *    <pre>
 *        &lt;task name="get_payload"
 *                type="com.dalbelix.workflow.task.ParseJsonObject"
 *                &gt;
 *            &lt;json_file&gt;/tmp/input.json&lt;/json_file&gt;
 *            &lt;scalar_vars&gt;type&lt;/scalar_vars&gt;
 *            &lt;bindings&gt;time_var=time&lt;/bindings&gt;
 *        &lt;/task&gt;
 *    </pre>
 *    </code>
 *
 * @workflow.property json_file - (Exactly one of json_file and json is required)
 *    Specifies the file from which to read the JSON object.
 * @workflow.property json - (Exactly one of json_file and json is required)
 *    Specifies the actual JSON object.
 * @workflow.property scalar_vars - (Optional)
 *	  Specifies a set of workflow variables that should be bound to singular
 *      values from within the input JSON, whose names must be the same as the
 *      respective JSON fields.
 * @workflow.property set-vars - (Optional)
 *    Specifies a set of workflow variables that must be bound to sets, and
 *    whose names must be the same as the respective JSON fields.
 * @workflow.property bindings - (Optional)
 *    Format is "[workflow_var]=[json_field]". Variables whose names end in 's'
 *    are bound as sets. Examples:
 *	   binding value to variable as a scalar value: job_name=job
 *     binding value to variables as an array value: job_names=jobs (jobs must be a JSON array)
 * @workflow.property optional - (Optional)
 *    Specifies a set of JSON fields that may be missing. Variables bound to a
 *      missing field are bound to the empty set.
 */
public class ParseJsonObject extends SyncTask.AbstractSyncTask
{
	private Optional<String> _json = null;
	private Optional<File> _jsonFile = null;
	private Set<String> _optionalKeys = null;
	private final Map<String, String> _scalarBindings = Maps.newHashMap();
	private final Map<String, String> _setBindings = Maps.newHashMap();

	private final Set<String> _bindingKeys = Sets.newHashSet();

	@Override
	public void start()
	{
		_json = getOptionalString("json");
		_jsonFile = getOptionalFile("json_file");
		_optionalKeys = getOptionalSet("optional");

		if(!_json.isPresent() && !_jsonFile.isPresent())
			throw fail("Either 'json' or 'json_file' must be specified.");

		if(_json.isPresent() && _jsonFile.isPresent())
			throw fail("Either 'json' or 'json_file' must be specified.");

		// Readability is checked at start, so a bad path fails before execution.
		if(_jsonFile.isPresent() && !_jsonFile.get().canRead())
			throw fail("Cannot read file from 'json_file' path: " + _jsonFile.get()
					.getAbsolutePath());

		Set<String> bindings = getOptionalSet("bindings");

		for(String binding : bindings)
		{
			String[] split = StringUtils.split(binding, '=');
			if(split.length != 2)
				throw fail("bindings strings must be in the form 'workflow_var=json_field'");

			String wfVar = split[0].trim();
			String jsonVar = split[1].trim();
			// Any name ending in 's' binds as a set. 'job_names=jobs' is a set, 'job_name=job' is
			// a scalar, and 'status=state' is also a set.
			if(wfVar.endsWith("s"))
				_setBindings.put(jsonVar, wfVar);
			else
				_scalarBindings.put(jsonVar, wfVar);
			// Bindings are keyed by JSON field. If one field is bound to two variables of the same
			// kind, only the last is kept.
			_bindingKeys.add(jsonVar);
		}

		for(String varArg : getScalarVarArgs())
		{
			_scalarBindings.put(varArg, varArg);
			_bindingKeys.add(varArg);
		}

		for(String varArg : getSetVarArgs())
		{
			_setBindings.put(varArg, varArg);
			_bindingKeys.add(varArg);
		}

	}

	@Override
	public ResponseAction executeSync()
	{
		String str = readInput();

		JsonParser parser = new JsonParser();

		// If the top level of the input is not a JSON object, getAsJsonObject throws.
		JsonObject args = parser.parse(str)
				.getAsJsonObject();

		Map<String, Set<String>> vars = Maps.newHashMap();

		for(String jsonVar : _bindingKeys)
		{
			JsonElement obj = args.get(jsonVar);
			if(obj == null)
			{
				// A missing optional field binds its variable to the empty set, whether it is a
				// scalar or a set binding.
				if(_optionalKeys.contains(jsonVar))
				{
					if(_setBindings.containsKey(jsonVar))
						vars.put(_setBindings.get(jsonVar), ImmutableSet.<String>of());
					else
						vars.put(_scalarBindings.get(jsonVar), ImmutableSet.<String>of());
				}
				else
				{
					throw fail("Field does not contain a value: '" + jsonVar + "'");
				}
			}
			else
			{
				// A field present in both maps is treated as a set binding.
				if(_setBindings.containsKey(jsonVar))
				{
					if(!obj.isJsonArray())
						throw fail("Field bound to set variable does not contain an array: '" + jsonVar + "'");
					// Array elements are collected into a set, so duplicates collapse: [1,1,2]
					// gives {1,2}.
					Set<String> strs = Sets.newHashSet();
					Iterator<JsonElement> iterator = ((JsonArray)obj).iterator();
					while(iterator.hasNext())
					{
						JsonElement next = iterator.next();
						strs.add(serialize(next));
					}
					vars.put(_setBindings.get(jsonVar), strs);
				}
				else
				{
					// A scalar is passed on as a one-element set.
					vars.put(_scalarBindings.get(jsonVar), ImmutableSet.<String>of(serialize(obj)));
				}
			}
		}

		return createSetResponse(vars);
	}

	private String serialize(JsonElement elem)
	{
		// Primitives use their raw text, so "abc" gives abc without quotes. Objects and arrays
		// keep their JSON text.
		return elem.isJsonPrimitive() ? elem.getAsString() : elem.toString();
	}

	private String readInput()
	{
		if(_json.isPresent())
			return _json.get();

		try
		{
			return Files.toString(_jsonFile.get(), Charsets.UTF_8);
		}
		catch(IOException e)
		{
			// A read error becomes a task failure carrying the exception message.
			throw fail(e.getMessage());
		}
	}

}
