package com.dalbelix.workflow.task;

import com.dalbelix.util.StringUtils;
import com.pdx.batch.proto.BatchEngine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class contains the elements of one comparison that can occur within a
 * FileFilter spec.  It knows how to read an instance of itself directly from
 * protocol data, which is useful when processing a FileFilter payload
 * that sends data over the wire.  It can also be created directly through
 * its constructor and setter methods, allowing it to be created on the fly
 * by other Java code.
 * <p>
 * The _val and _op members are required, and callers should ensure they are
 * correct before calling methods such as matchesValue.  Other members
 * (_tolerance, _type, _formatStr) are optional, often only depending on the 
 * contents and operators in _val and _op.  Users of this class might want to 
 * call the provided setTolerance, setType etc methods as needed based on
 * the values in _val and _op.  
 * <p>
 * Validation of various members occurs when matching values, since
 * otherwise the class doesn't have a natural point at which to spot-check
 * _op or _val during creation.
 */
public class Comparison
{
    /**
     * Operation ids 0 to 6 arrive from the protocol in this declaration order.
     */
    enum Operation
    {
        LT,
        LTE,
        GT,
        GTE,
        EQ,
        NEQ,
        MEMBER;

        static Operation fromInteger(int i)
        {
            switch (i)
            {
                case 0: return LT;
                case 1: return LTE;
                case 2: return GT;
                case 3: return GTE;
                case 4: return EQ;
                case 5: return NEQ;
                case 6: return MEMBER;
                default:
                    throw new IllegalArgumentException(
                        "Unsupported Comparison.Operation id '" + i + "'");
            }
        }
    }

    private String _val = null;
    private Double _valNum = null;
    private Date _valDate = null;
    private Double _tolerance = null;
    private Operation _op = null;
    private Set<String> _matchSet = null;
    private char _delim = ',';
    private ColumnFilter.Type _type = ColumnFilter.Type.STRING;
    private String _formatStr = null;
    private SimpleDateFormat _format = null;
    
    /**
     * Only val, op and tolerance come from the protocol. Type stays STRING and no format is set,
     * so callers must call setType for numeric or date columns.
     */
    public static Comparison fromProtocol(BatchEngine.Comparison c)
    {
        Comparison cf = new Comparison();
        cf._val = c.getVal();
        cf._op = Operation.fromInteger(c.getOp().getNumber());
        if (c.hasTolerance())
            cf._tolerance = new Double(c.getTolerance());
        return cf;
    }

    public Comparison(String val, Operation op)
    {
        _val = val;
        _op = op;
    }

    public String description()
    {
        switch (_op)
        {
            case LT: return "< " + _val;
            case LTE: return "<= " + _val;
            case GT: return "> " + _val;
            case GTE: return ">= " + _val;
            case EQ: return "== " + _val;
            case NEQ: return "!= " + _val;
            case MEMBER: return "contains(" + _val + ")";
            default: return "???";
        }
    }

    private Comparison()
    {
    }

    /**
     * The format string is required for DATE. It is compiled on the first date match and then
     * cached, so changing it afterwards has no effect.
     */
    public void setType(ColumnFilter.Type t, String formatStr)
    {
        _type = t;
        _formatStr = formatStr;
    }

    public void setTolerance(Double t)
    {
        _tolerance = t;
    }

    public void setDelim(char delim)
    {
        _delim = delim;
    }

    /**
     * _op must be set; a null _op or _type makes the switch throw NullPointerException.
     */
    public boolean matchesValue(String v) throws ValidationException
    {
        switch (_type)
        {
            case STRING:
                return matchesString(v);
            case NUMERIC:
                return matchesNumber(v);
            case DATE:
                return matchesDate(v);
            default:
                throw new ValidationException("Unsupported comparison type '" + 
                    _type + "'");
        }
    }

    private boolean matchesString(String v) throws ValidationException
    {
        // compare them as strings
        switch (_op)
        {
            // Plain lexicographic order, so "10" sorts before "9" and a null value throws.
            case LT: return v.compareTo(_val) < 0;
            case LTE: return v.compareTo(_val) <= 0;
            case GT: return v.compareTo(_val) > 0;
            case GTE: return v.compareTo(_val) >= 0;
            case EQ: return v.equals(_val);
            case NEQ: return !v.equals(_val);
            case MEMBER: return getMatchSet().contains(v);
            default: throw 
                new ValidationException("Unsupported comparison operation '" + 
                _op + "'");
        }
    }

    private boolean matchesNumber(String v) throws ValidationException
    {
        // The comparison value is parsed once and cached. An empty or null value counts as 0.0,
        // and non-numeric text throws NumberFormatException rather than ValidationException.
        if (null == _valNum)
        {
            if (null == _val || _val.isEmpty())
                _valNum = 0.0;
            else
                _valNum = new Double(_val);
        }
        Double valNum = null;
        // An empty cell is treated as 0.0, so it equals a comparison value of "0" or "".
        if (null == v || v.isEmpty())
            valNum = 0.0;
        else
            valNum = new Double(v);

        switch (_op)
        {
            case LT: return valNum.compareTo(_valNum) < 0;
            case LTE: return valNum.compareTo(_valNum) <= 0;
            case GT: return valNum.compareTo(_valNum) > 0;
            case GTE: return valNum.compareTo(_valNum) >= 0;
            case EQ: 
                if (null == _tolerance)
                    return valNum.compareTo(_valNum) == 0;
                else
                    return Math.abs(_valNum - valNum) <= _tolerance;
            case NEQ:
                if (null == _tolerance)
                    return valNum.compareTo(_valNum) != 0;
                else
                    return Math.abs(_valNum - valNum) > _tolerance;
            case MEMBER:
                // MEMBER on numbers compares raw text, so "1.0" is not a member of "1,2".
                return matchesString(v);
            default: throw 
                new ValidationException("Unsupported comparison operation '" + 
                _op + "'");
        }
    }

    private boolean matchesDate(String v) throws ValidationException
    {
        // The format is required even for MEMBER, since this check runs before the operator is
        // looked at.
        if (null == _formatStr || _formatStr.isEmpty())
            throw new ValidationException("Date comparisons require " +
                "format to be set");

        // convert the comparison value to a Date if we haven't done this 
        // already
        if (null == _valDate)
        {
            _format = new SimpleDateFormat(_formatStr);
            try
            {
                // An empty comparison value becomes the time of the first call and stays fixed. An
                // empty cell below gets the time of each call instead.
                if (null == _val || _val.isEmpty())
                    _valDate = new Date();
                else
                    _valDate = _format.parse(_val);
            }
            catch (ParseException e)
            {
                throw new ValidationException("Error converting '" + _val + 
                    "' to date");
            }
        }

        Date valDate = null;
        try
        {
            if (null == v || v.isEmpty())
                valDate = new Date();
            else
                valDate = _format.parse(v);
        }
        catch (ParseException e)
        {
            throw new ValidationException("Error converting '" + v + 
                "' to date");
        }

        switch (_op)
        {
            case LT: return valDate.compareTo(_valDate) < 0;
            case LTE: return valDate.compareTo(_valDate) <= 0;
            case GT: return valDate.compareTo(_valDate) > 0;
            case GTE: return valDate.compareTo(_valDate) >= 0;
            // equals compares millisecond values, so both dates must parse to the same instant.
            case EQ: return valDate.equals(_valDate);
            case NEQ: return !valDate.equals(_valDate);
            case MEMBER:
                return matchesString(v);
            default: throw 
                new ValidationException("Unsupported comparison operation '" + 
                _op + "'");
        }
    }

    /**
     * Built once from a split of _val on _delim and reused. Duplicate entries collapse.
     */
    private Set<String> getMatchSet()
    {
        if (null == _matchSet)
        {
            _matchSet = new HashSet<String>();
            StringUtils.split(_val, _delim, _matchSet);
        }
        return _matchSet;
    }
}
