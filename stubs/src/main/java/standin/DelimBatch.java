// The delimited-file statements of a batch spec, for the `lb web-client batch` stand-in
// (WebClientBatch): they run through the client replacements against the delimited-file services
// (DelimServices). import_delim sends data_url for the service to read (PUT when full, else POST;
// gzip, abort_on_error) and writes the rejected rows to out_file (gzipped like the data);
// export_delim writes the service's file to data_file, or has the service write it to data_url.
// A failure (an HTTP error, such as rows rejected with abort_on_error) is thrown.
package standin;

import com.dalbelix.bloxweb.batch.Batch;
import com.dalbelix.bloxweb.client.DelimImportOptions;
import com.dalbelix.bloxweb.client.DelimOutputOptions;
import com.dalbelix.bloxweb.client.DelimServiceClient;
import com.dalbelix.bloxweb.client.ServiceConnector;
import com.dalbelix.bloxweb.client.Transport;

import java.io.FileOutputStream;
import java.net.URI;

public class DelimBatch {
  static void importDelim(Batch.ImportDelim d, Transport transport) throws Exception {
    DelimServiceClient client = ServiceConnector.create(d.getService()).setTransport(transport).createDelimClient();
    DelimImportOptions in = new DelimImportOptions(URI.create(d.getDataUrl()), null, d.getAbortOnError(), d.getGzip());
    DelimOutputOptions errors = d.hasOutFile() ? new DelimOutputOptions(new FileOutputStream(d.getOutFile()), d.getGzip()) : null;
    (d.getFull() ? client.putDelimitedFile(in, errors, null) : client.postDelimitedFile(in, errors, null)).result();
  }

  static void exportDelim(Batch.ExportDelim d, Transport transport) throws Exception {
    DelimServiceClient client = ServiceConnector.create(d.getService()).setTransport(transport).createDelimClient();
    DelimOutputOptions out = d.hasDataUrl()
        ? new DelimOutputOptions(URI.create(d.getDataUrl()), d.hasKey() ? d.getKey() : null, d.getGzip())
        : new DelimOutputOptions(new FileOutputStream(d.getDataFile()), d.getGzip());
    client.getDelimitedFile(out, null).result();
  }
}
