/*
 * Holds a file-validation spec: delimiter, encoding, required flag and a set of validators, each
 * built from the matching message of a BatchEngine.FileSpec protocol buffer. fromProtocolFile
 * reads a text-format protobuf file and passes the built message to fromProtocol. fromProtocol
 * copies only the fields that are present, so an absent validator stays null, while the unique-key
 * and field-value lists it builds are non-null but may be empty. Callers read single validators
 * through getters, or take the row-level ones together, in a fixed order, from
 * getAllRowValidators.
 */
package com.dalbelix.workflow.task;

import com.google.protobuf.TextFormat;
import com.dalbelix.util.FileUtils;
import com.pdx.batch.proto.BatchEngine;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileSpec
{
    /**
     * Stays null when the spec has no encoding.
     */
    private FileEncoding _fileEncoding = null;
    private boolean _required = false;
    private char _delim = ',';

    private ValidateHeader _headerSpec = null;
    private ValidateRowCount _rowCountSpec = null;
    private ValidateColumnsRequiringValue _requiredColumnsSpec = null;
    private ValidateAllColumnsRequireValue _allColumnsRequiredSpec = null;


    private List<ValidateUniqueKey> _uniqueKeySpecs = null;
    private ValidateFieldCount _fieldCountSpec = null;
    private ValidateFieldDataTypes _fieldDataTypesSpec = null;
    private List<ValidateFieldValue> _valueSpecs = null;

    public static FileSpec fromProtocolFile(String protoFile)
        throws IOException
    {
        // new String(byte[]) decodes with the platform default charset; TextFormat.merge throws
        // TextFormat.ParseException, an IOException, on text it cannot parse.
        String protoStr = new String(FileUtils.readEntireFile(new File(protoFile)));
        
        BatchEngine.FileSpec.Builder builder = BatchEngine.FileSpec.newBuilder();
        TextFormat.merge(protoStr, builder);
        return fromProtocol(builder.build());
    }

    public static FileSpec fromProtocol(BatchEngine.FileSpec spec)
        throws IOException
    {
        FileSpec fileSpec = new FileSpec();

        if (spec.hasEncoding())
        {
            // The protobuf enum is mapped through its numeric value, not its name.
            fileSpec._fileEncoding = FileEncoding.fromInteger(spec.getEncoding().getNumber());
        }

        if (spec.hasRequired())
        {
            fileSpec._required = spec.getRequired();
        }

        // Only the first character is used, so "||" gives '|', and an empty delimiter keeps ','.
        if (spec.hasDelimiter() && (spec.getDelimiter().length() > 0))
        {
            fileSpec._delim = spec.getDelimiter().charAt(0);
        }

        if (spec.hasHeader())
        {
            fileSpec._headerSpec = ValidateHeader.fromProtocol(spec.getHeader());
        }

        if (spec.hasRowCount())
        {
            fileSpec._rowCountSpec = ValidateRowCount.fromProtocol(spec.getRowCount());
        }

        if (spec.hasColumnsRequiringValue())
        {
            fileSpec._requiredColumnsSpec = 
                ValidateColumnsRequiringValue.fromProtocol(spec.getColumnsRequiringValue());
        }

        if (spec.hasAllColumnsRequireValue())
        {
            fileSpec._allColumnsRequiredSpec =
                ValidateAllColumnsRequireValue.fromProtocol(spec.getAllColumnsRequireValue());
        }

        // These lists are built even when the spec has no entries, unlike the single validators
        // above.
        fileSpec._uniqueKeySpecs = new ArrayList<ValidateUniqueKey>();
        for (BatchEngine.ValidateUniqueKey unique : spec.getUniqueKeyList())
        {
            fileSpec._uniqueKeySpecs.add(ValidateUniqueKey.fromProtocol(unique));
        }

        fileSpec._valueSpecs = new ArrayList<ValidateFieldValue>();
        for (BatchEngine.ValidateFieldValue value : spec.getFieldValueList())
        {
            fileSpec._valueSpecs.add(ValidateFieldValue.fromProtocol(value));
        }

        if (spec.hasFieldCount())
        {
            fileSpec._fieldCountSpec =
                ValidateFieldCount.fromProtocol(spec.getFieldCount());
        }

        if (spec.hasFieldDataTypes())
        {
            fileSpec._fieldDataTypesSpec =
                ValidateFieldDataTypes.fromProtocol(spec.getFieldDataTypes());
        }

        return fileSpec;
    }

    public boolean isRequired()
    {
        return _required;
    }

    public ValidateHeader getValidateHeader()
    {
        return _headerSpec;
    }

    public ValidateRowCount getValidateRowCount()
    {
        return _rowCountSpec;
    }

    public ValidateColumnsRequiringValue getValidateRequiredColumns()
    {
        return _requiredColumnsSpec;
    }

    public ValidateAllColumnsRequireValue getValidateAllColumnsRequired()
    {
        return _allColumnsRequiredSpec;
    }

    public ValidateFieldCount getValidateFieldCount()
    {
        return _fieldCountSpec;
    }

    public ValidateFieldDataTypes getValidateFieldDataTypes()
    {
        return _fieldDataTypesSpec;
    }

    public List<ValidateUniqueKey> getValidateUniqueKeyList()
    {
        // This returns the field itself, so changes a caller makes also appear in
        // getAllRowValidators.
        return _uniqueKeySpecs;
    }

    public List<ValidateFieldValue> getValidateFieldValueList()
    {
        return _valueSpecs;
    }

    public char getDelim()
    {
        return _delim;
    }

    public FileEncoding getFileEncoding()
    {
        return _fileEncoding;
    }

    /**
     * Compiles a list of all the validators who operate on
     * rows.  This list is filled out in a pre-defined order.
     */
    public List<RowValidator> getAllRowValidators()
    {
        // Order: field count, required columns, all-columns-required, data types, unique keys,
        // then field values; header and row count are not included. The null checks let a FileSpec
        // from the no-argument constructor, whose lists are null, still return a list.
        List<RowValidator> list = new ArrayList<RowValidator>();

        if (null != _fieldCountSpec)
        {
            list.add(_fieldCountSpec);
        }

        if (null != _requiredColumnsSpec)
        {
            list.add(_requiredColumnsSpec);
        }

        if (null != _allColumnsRequiredSpec)
        {
            list.add(_allColumnsRequiredSpec);
        }
        
        if (null != _fieldDataTypesSpec)
        {
            list.add(_fieldDataTypesSpec);
        }

        if (null != _uniqueKeySpecs)
        {
            list.addAll(_uniqueKeySpecs);
        }

        if (null != _valueSpecs)
        {
            list.addAll(_valueSpecs);
        }
        
        return list;
    }

}
