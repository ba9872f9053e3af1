/*
 * Reads the service URL, user name and key file path shared by the steve tasks, which later use
 * them to pick a cached client.
 */
package com.dalbelix.workflow.task.steve;

import com.dalbelix.workflow.task.AsyncTask;

import java.io.File;

public abstract class SteveBaseTask extends AsyncTask.AbstractAsyncTask
{
  protected String _service;
  protected String _username;
  protected String _key;

  @Override
  public void start()
  {
    _service = getString("service", "https://steve.example/job");

    _username = getString("username", "");
    _key = getString("key", "");

    File f = new File(_key);
    // Only a non-empty user name requires the key file to exist; an empty name skips the check.
    if(!"".equals(_username) && !f.exists()) {
      throw new IllegalArgumentException("Key '"+_key+"' does not exist!");
    }
  }
}
