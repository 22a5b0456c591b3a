package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NResource;
import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.Krb5;

/**
 * 描述: 处理各种kerberos异常的异常类。
 */
public class KrbException extends Exception {

    private String className;

    private int returnCode;

    private String message;

    private KRBError krbError = null;

    private static final long serialVersionUID = 2128533996461728859L;

    protected KrbException(final String classname, final int returnCode) {
        this(returnCode);
        if (classname != null) {
            this.className = classname;
        }
    }

    protected KrbException(final String classname, final String message,
            final Object[] objs) {
        this(message, objs);
        if (classname != null) {
            this.className = classname;
        }
    }

    protected KrbException(final String classname, final int returnCode,
            final String message, final Object[] objs) {
        this(returnCode, message, objs);
        if (classname != null) {
            this.className = classname;
        }
    }

    protected KrbException(final String classname, final int returnCode,
            final String message) {
        this(returnCode);
        if (classname != null) {
            this.className = classname;
        }
        StringBuffer m = new StringBuffer();
        m.append(this.message);
        m.append(" ");
        m.append(message);
        this.message = m.toString();
        this.returnCode = returnCode;
    }

    protected KrbException(final String classname, final String message,
            final boolean preformatted) {
        this(message, preformatted);
        if (classname != null) {
            this.className = classname;
        }
    }

    /**
     * 根据异常属性文件中的消息ID构建异常。
     *
     * @param msgID 属性文件中的消息ID
     * @param msgArguments 用于消息转换的参数。
     */
    public KrbException(final String msgID, final Object[] msgArguments) {
        className = strings[3];
        if (msgID != null) {
            final PropertyResource propertyFile =
                    PropertyResource.getExceptionInstance();
            if (msgArguments != null) {
                message = propertyFile.getFormattedString(msgID, msgArguments);
            } else {
                message = propertyFile.getString(msgID);
            }
        }
    }

    /**
     * 这个方法用于构建一个消息化的异常。
     *
     * @param rc - 这个错误包含在kerberos错误代码列表中
     */
    public KrbException(final int rc) {
        this.className = strings[6];
        this.returnCode = rc;
        message = KrbException.errorMessage(rc);
    }

    /**
     * Constructs a KrbException that carries the given KRBError.
     *
     * @param error The numeric ID for the error message
     * @param krberr The KRBError object
     */
    public KrbException(final int error, final KRBError krberr) {
        this.className = KrbException.strings[2];
        this.returnCode = error;
        message = KrbException.errorMessage(error);
        krbError = krberr;
    }

    /**
     * Constructs a new KrbException with a return code and a message ID.
     *
     * @param rc The error return code.
     * @param message The property ID in the property file
     * @param msgArguments Any arguments required by the message.
     *
     */
    public KrbException(final int rc, final String message,
            final Object[] msgArguments) {
        this(message, msgArguments);
        this.returnCode = rc;
    }

    /**
     * This constructor can be chosen to specify that the message being passed
     * to the KrbException is not an ID to be used as a lookup but is to be the
     * message itself. The 'preformatted' flag is used to prevent the message
     * from being looked up from the property file before being used.
     *
     * @param rc The return code
     * @param message The message to use for the exception
     * @param preformatted If true, use message as the message. If false,
     * use message as the message ID.
     */
    public KrbException(final int rc, final String message,
            final boolean preformatted) {
        this.className = KrbException.strings[0];
        if (preformatted) {
            this.message = message;
        } else {
            this.message =
                    PropertyResource.getExceptionInstance().getString(message);
        }
        returnCode = rc;
    }

    /**
     * This constructor can pass the actual message itself rather than a
     * message ID from the property file.
     *
     * @param message The message to use for the exception
     * @param preformatted If true, use message as the message. If false, use
     * message as a message ID.
     */
    public KrbException(final String message, final boolean preformatted) {
        this.className = KrbException.strings[1];
        if (preformatted) {
            this.message = message;
        } else {
            this.message =
                    PropertyResource.getExceptionInstance().getString(message);
        }
    }

    /**
     * 使用给定的I18NResource对象格式化消息。
     *
     * @param msgID (本地化)属性文件中的消息ID
     * @param msgArguments 用于消息转换的参数。
     * @param propertyFile 要使用的I18NResource。
     */
    public KrbException(final String msgID, final Object[] msgArguments,
            final I18NResource propertyFile) {
        className = strings[7];
        if (msgID == null || propertyFile == null) {
            /*
             * 没有消息ID或资源时不设置消息。
             */
        } else {
            if (msgArguments != null) {
                message = propertyFile.getFormattedString(msgID, msgArguments);
            } else {
                message = propertyFile.getString(msgID);
            }
        }
    }

    /**
     * This constructor takes an added property resource instance to use for
     * formatting the message strings.
     *
     * @param rc The error return code.
     * @param msgID The property ID in the property file.
     * @param msgArguments Any arguments required by the message.
     * @param propertyFile The I18NResource object to use.
     */
    public KrbException(final int rc, final String msgID,
            final Object[] msgArguments, final I18NResource propertyFile) {
        this(msgID, msgArguments, propertyFile);
        returnCode = rc;
    }

    /**
     *
     * @return 错误码
     */
    public int returnCode() {
        return returnCode;
    }

    /**
     * 获取返回代码错误字符串
     *
     * @return 返回码错误字符串
     *
     */
    public String returnCodeMessage() {
        return KrbException.errorMessage(returnCode);
    }

    /**
     *
     * @param rc 在Krb5列表中定义的错误码
     */
    public static String errorMessage(final int rc) {
        final PropertyResource propertyfile =
                PropertyResource.getExceptionInstance();
        String message;
        final String messageKey = Krb5.getErrorMessageKey(rc);
        if (messageKey != null) {
            message = propertyfile.getString(messageKey);
        } else {
            message = null;
        }

        return message;
    }

    @Override
    public String toString() {
        final PropertyResource resource =
                PropertyResource.getGeneralInstance();
        String exceptionString;
        if (message != null) {
            exceptionString =
                    resource.getFormattedString(strings[5], new Object[]
                    { className, new Integer(returnCode), message });
        } else {
            exceptionString =
                    resource.getFormattedString(strings[4], new Object[]
                    { className, new Integer(returnCode) });
        }
        return exceptionString;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public KRBError getError() {
        return krbError;
    }

    /**
     * Put them all together to make a nice hash code
     *
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + returnCode;
        if (krbError != null) {
            result = 37 * result + krbError.hashCode();
        }
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof KrbException)) {
            return false;
        }
        KrbException that = (KrbException) obj;
        if (returnCode != that.returnCode) {
            return false;
        }
        return krbError == null
                ? that.krbError == null : krbError.equals(that.krbError);
    }

    /**
     * 编码的字符串表，在类初始化时解码。
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[]{
            "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 92;
                        break;
                    default:
                        key = 115;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
    }

}
