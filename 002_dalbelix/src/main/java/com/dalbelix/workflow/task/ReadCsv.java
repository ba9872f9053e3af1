/*
 * Reads a CSV file, local or downloaded from a storage service to a temp file, and picks columns
 * by header name. Each row becomes either a JSON object keyed by header or a string re-joined with
 * the delimiter. The results are collected in sets and returned through createSetResponse under
 * "tuples" or "rows". finally closes the reader and deletes any temp download.
 */
package com.dalbelix.workflow.task;

import com.google.gson.JsonObject;
import com.dalbelix.util.CsvFileReader;
import com.dalbelix.util.FileUtils;
import com.dalbelix.workflow.util.CloudStoreException;
import com.dalbelix.workflow.util.CloudStoreUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.util.StringUtil;

public class ReadCsv extends AsyncTask.AbstractAsyncTask
{
	private String _file = null;
	private char _delim =  ',';
	private Set<String> _columns = null;
	private List<String> _header = null;
	private Set<String> _tuples = new HashSet<String>();
	/**
	 * A TreeSet, so row strings come out sorted with duplicates collapsed; tuples go into a
	 * HashSet and are only deduplicated.
	 */
	private Set<String> _rows = new TreeSet<String>();
	private List<Integer> _columnIndices = null;
	private boolean _outputTuples = true;
	private boolean _unquote = false;
	
	@Override
	public void start()
	{
		_file = getString("file");
		
		String delim = getString("delim");
		
		if(null!=delim && !delim.isEmpty())
		{
			// Only the first character of delim is used; a null or empty value keeps the comma.
			_delim = delim.charAt(0);
		}
		
		_columns = getOptionalSet("columns");
		
		// Any output_mode other than "rows", compared without regard to case, gives JSON tuples,
		// including the default "tuples".
		_outputTuples =
			!getString("output_mode", "tuples").equalsIgnoreCase("rows");

		_unquote = getBoolean("unquote");
	}
	
	@Override
    public CompletableFuture<ResponseAction> execute()
    {
        return submit(new Callable<ResponseAction>() {
            @Override
            public ResponseAction call() throws Exception
            {
                return exec();
            }
        });
    }
    
    private ResponseAction exec()
    	throws IOException, CloudStoreException, URISyntaxException
    {		
    	File localFile = null;
    	CsvFileReader csvFileReader = null;
    	
    	try
    	{
    		String localPath;
    		
    		// Storage-service files are downloaded to a temp file that finally deletes; a local
    		// path must name an existing file, or the task fails with an error.
    		if(CloudStoreUtils.isStorageServiceURL(_file))
    		{
    			localFile = FileUtils.createTempFile();

    			CloudStoreUtils utils =
    					getCloudStoreUtils(getString("s3_config", null),
							   			   getString("gs_config", null));
    			
    			utils.downloadFile(_file,
    							   localFile);
    			
    			localPath = localFile.getAbsolutePath();
    		}
    		else
    		{
    			File srcFile = FileUtils.asFile(_file);
    			
    			if(!FileUtils.isExistingFile(srcFile))
    			{
    				error("File '"+_file+"' does not exist");
    				return fail;
    			}
    			
    			localPath = srcFile.getAbsolutePath();
    		}
    		
			csvFileReader = new CsvFileReader(localPath, _delim);
			_header = csvFileReader.getHeader();
    		initColumnIndices();
    		String[] columns = null;
    		int lineNum = 1;
    		
    		while((columns = csvFileReader.nextLine())!=null)
    		{
    			lineNum++;
    			JsonObject tuple = null;
    			StringBuilder row = null;
    			boolean first = true;
    			
    			if(_outputTuples)
    			{
    				tuple = new JsonObject();
    			}
    			else
    			{
    				row = new StringBuilder();
    			}
    			
    			for(int index : _columnIndices)
    			{
    				// A row shorter than any selected column index fails the whole task, and the
    				// error names the line.
    				if(index>=columns.length)
    				{
    					error("line "+lineNum+ " in file '" + _file + 
    						" has too few fields");
    					return fail;
    				}
    				
    				String column = _unquote
    					? StringUtil.unquote(columns[index])
    					: columns[index];
    				
    				if(_outputTuples)
    				{
	    				// Keys come from the header, so header "id,name" and row "7,ann" give
	    				// {"id":"7","name":"ann"}.
	    				tuple.addProperty(_header.get(index),
	    								  column);
    				}
    				else
    				{
    					if(!first)
    					{
    						// Fields are re-joined with the same delimiter; selecting name and id
    						// from "7,ann" gives "ann,7" when the column set yields name first.
    						row.append(_delim);
    					}
    					else
    					{
    						first = false;
    					}
    					
    					row.append(column);
    				}
    			}
    			
    			if(_outputTuples)
    			{
    				_tuples.add(tuple.toString());
    			}
    			else
    			{
    				_rows.add(row.toString());
    			}
    		}
    		
    		Map<String,Set<String>> output = new HashMap<String,Set<String>>();
    		
    		if(_outputTuples)
    		{
    			output.put("tuples", _tuples);
    		}
    		else
    		{
    			output.put("rows", _rows);
    		}
    		
    		return createSetResponse(output);
    	}
    	finally
    	{
    		if(null != csvFileReader)
    		{
    			csvFileReader.close();
    		}
    		
    		if(null != localFile)
    		{
    			localFile.delete();
    		}
    	}
    }
    
    /**
     * With no columns configured, every header index is selected in order; otherwise each name is
     * looked up in the header, and an absent name throws the result of fail, which stops exec. The
     * output order follows the iteration order of the columns set.
     */
    private void initColumnIndices()
    {
    	_columnIndices = new ArrayList<Integer>();
    	
    	if(null==_columns || _columns.isEmpty())
    	{
    		for(int i=0; i<_header.size(); ++i)
    		{
    			_columnIndices.add(i);
    		}
    	}
    	else
    	{
	    	for(String column : _columns)
	    	{
	    		// indexOf takes the first match, so a header name that appears twice resolves to
	    		// its first column.
	    		int index = _header.indexOf(column);
	    		
	    		if(-1==index)
	    		{
	    			throw fail("File '"+_file+
	    				"' did not contain column header '" + column + "'");
	    		}
	    		
	    		_columnIndices.add(index);
	    	}
    	}
    }
}
