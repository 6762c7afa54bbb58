/*
 * Wraps callbacks that take parsed JSON or protobuf input so that callers pass and receive only
 * JSON text. Each create overload returns an anonymous instance that overrides exactly one of the
 * default methods at the end (apply, accept, get or run, with or without an extra argument). The
 * other methods keep throwing UnsupportedOperationException, so the caller must invoke the method
 * that matches the factory used. Every call parses the input, runs the callback, and returns its
 * value through stringify or its failure through stringifyError, so errors come back as strings
 * rather than exceptions.
 */
package com.norrelio.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public interface JsonStringFunction {
    static final String TAG = "JsonStringFunction";

    /**
     * Callback for create(FunctionOfJsonObject); it may throw any exception, which the wrapper
     * logs and returns as an error string. Each Ex variant adds a second argument forwarded from
     * the wrapper's extra parameter.
     */
    @FunctionalInterface
    static interface FunctionOfJsonObject {
        Object apply(JSONObject jsonObject) throws Exception;
    }

    @FunctionalInterface
    static interface FunctionOfJsonObjectEx<T> {
        Object apply(JSONObject jsonObject, T extra) throws Exception;
    }

    @FunctionalInterface
    static interface FunctionOfJsonArray {
        Object apply(JSONArray jsonArray) throws Exception;
    }

    @FunctionalInterface
    static interface FunctionOfJsonArrayEx<T> {
        Object apply(JSONArray jsonArray, T extra) throws Exception;
    }

    /**
     * Receives the message built from the input text by the builder from the paired
     * SupplierOfMessageBuilder; the wrapper casts the built message to M without checking its
     * type.
     */
    @FunctionalInterface
    static interface FunctionOfMessage<M extends Message> {
        Object apply(M message) throws Exception;
    }

    @FunctionalInterface
    static interface FunctionOfMessageEx<M extends Message, T> {
        Object apply(M message, T extra) throws Exception;
    }

    /**
     * The consumer interfaces mirror the function interfaces but return nothing; their wrappers
     * answer null on success instead of a stringified value.
     */
    @FunctionalInterface
    static interface ConsumerOfJsonObject {
        void accept(JSONObject jsonObject) throws Exception;
    }

    @FunctionalInterface
    static interface ConsumerOfJsonObjectEx<T> {
        void accept(JSONObject jsonObject, T extra) throws Exception;
    }

    @FunctionalInterface
    static interface ConsumerOfJsonArray {
        void accept(JSONArray jsonArray) throws Exception;
    }

    @FunctionalInterface
    static interface ConsumerOfJsonArrayEx<T> {
        void accept(JSONArray jsonArray, T extra) throws Exception;
    }

    @FunctionalInterface
    static interface ConsumerOfMessage<M extends Message> {
        void accept(M message) throws Exception;
    }

    @FunctionalInterface
    static interface ConsumerOfMessageEx<M extends Message, T> {
        void accept(M message, T extra) throws Exception;
    }

    /**
     * Called once per wrapper call, and the parsed JSON is merged into what it returns, so a
     * builder reused across calls would keep fields from earlier input.
     */
    @FunctionalInterface
    static interface SupplierOfMessageBuilder<B extends Message.Builder> {
        B get();
    }

    /**
     * Unlike java.util.function.Supplier, get may throw checked exceptions, which create(Supplier)
     * catches.
     */
    @FunctionalInterface
    static interface Supplier {
        Object get() throws Exception;
    }

    /**
     * Builds {"error": error}; the org.json put declares JSONException, hence the catch and the
     * formatted fallback.
     */
    static String stringifyError(String error) {
        try {
            return new JSONObject().put("error", error).toString();
        } catch (Exception ignored) {
        }

        // Reached only when building through JSONObject throws; the text is escaped with
        // JSONObject.quote and placed into a format template.
        return String.format("{\"error\":\"%s\"}", JSONObject.quote(error));
    }

    /**
     * Produces {"error":"exception","exception":{"className":...,"message":...}} with the fully
     * qualified class name; org.json's put with a null value removes the key, so an exception
     * without a message yields only className.
     */
    static String stringifyError(Exception exception) {
        try {
            return new JSONObject()
                    .put("error", "exception")
                    .put("exception", new JSONObject()
                            .put("className", exception.getClass().getName())
                            .put("message", exception.getMessage()))
                    .toString();
        } catch (Exception ignored) {
        }

        // If the nested object cannot be built, this falls back to the one-field form with the
        // simple class name, e.g. IOException instead of java.io.IOException.
        return stringifyError(exception.getClass().getSimpleName());
    }

    /**
     * JSON arrays and objects print themselves, protobuf messages or builders print as JSON, and
     * any other value is encoded as a single JSON value. Any failure gives the unable to stringify
     * error, whose text includes the result's string form.
     */
    static String stringify(Object result) {
        try {
            if (result instanceof Void) {
                return "";
            }

            if (result instanceof JSONArray || result instanceof JSONObject) {
                return result.toString();
            }

            if (result instanceof MessageOrBuilder) {
                // omittingInsignificantWhitespace prints the message on one line with no spaces
                // between tokens; print declares InvalidProtocolBufferException, which lands in
                // the fallback below.
                return JsonFormat.printer().omittingInsignificantWhitespace().print((MessageOrBuilder) result);
            }

            // A scalar is wrapped in a one-element JSONArray so that org.json handles quoting and
            // escaping, then the regex strips the outer brackets and surrounding whitespace. For
            // example 42 gives [42] and then 42, and the string hi gives ["hi"] and then "hi", a
            // standalone JSON value.
            return new JSONArray(Arrays.asList(result)).toString().replaceAll("^\\s*\\[\\s*(.*)\\s*\\]\\s*$", "$1");
        } catch (Exception ignored) {
        }

        return stringifyError("unable to stringify " + result);
    }

    /**
     * Empty or null input reaches the function as a null JSONObject rather than as an error, so
     * the function must handle null. Input that is not a JSON object, such as an array, fails
     * parsing and returns invalid arguments without calling the function or logging.
     */
    static JsonStringFunction create(FunctionOfJsonObject function) {
        return new JsonStringFunction() {
            @Override
            public String apply(String jsonString) {
                JSONObject jsonObject;
                try {
                    jsonObject = TextUtils.isEmpty(jsonString) ? null : new JSONObject(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                Object result;
                try {
                    result = function.apply(jsonObject);
                } catch (Exception e) {
                    // Only callback failures are logged; parse failures above are reported only to
                    // the caller.
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    /**
     * Same flow as the one-argument form, but it overrides apply(String, Object) and passes extra
     * through an unchecked cast to T, with no type test before the call.
     */
    static <T> JsonStringFunction create(FunctionOfJsonObjectEx<T> function) {
        return new JsonStringFunction() {
            @Override
            public String apply(String jsonString, Object extra) {
                JSONObject jsonObject;
                try {
                    jsonObject = TextUtils.isEmpty(jsonString) ? null : new JSONObject(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                Object result;
                try {
                    result = function.apply(jsonObject, (T) extra);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    /**
     * Array counterpart: the input must parse as a JSON array, and empty or null input becomes a
     * null JSONArray.
     */
    static JsonStringFunction create(FunctionOfJsonArray function) {
        return new JsonStringFunction() {
            @Override
            public String apply(String jsonString) {
                JSONArray jsonArray;
                try {
                    jsonArray = TextUtils.isEmpty(jsonString) ? null : new JSONArray(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                Object result;
                try {
                    result = function.apply(jsonArray);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    static <T> JsonStringFunction create(FunctionOfJsonArrayEx<T> function) {
        return new JsonStringFunction() {
            @Override
            public String apply(String jsonString, Object extra) {
                JSONArray jsonArray;
                try {
                    jsonArray = TextUtils.isEmpty(jsonString) ? null : new JSONArray(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                Object result;
                try {
                    result = function.apply(jsonArray, (T) extra);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    /**
     * Protobuf form: each call asks builderSupplier for a builder, merges the JSON into it and
     * builds the message. There is no empty-input shortcut, because the text goes straight to the
     * parser, and a failure in obtaining, merging or building is reported as invalid arguments.
     */
    static <M extends Message, B extends Message.Builder> JsonStringFunction create(FunctionOfMessage<M> function, SupplierOfMessageBuilder<B> builderSupplier) {
        return new JsonStringFunction() {
            @Override
            public String apply(String jsonString) {
                M message;
                try {
                    B builder = builderSupplier.get();
                    // ignoringUnknownFields lets the JSON carry keys the message type lacks
                    // without failing, so misspelled field names are dropped rather than reported.
                    JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
                    message = (M) builder.build();
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                Object result;
                try {
                    result = function.apply(message);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    /**
     * Protobuf form with an extra argument, overriding apply(String, Object); parsing matches the
     * one-argument protobuf form.
     */
    static <M extends Message, B extends Message.Builder, T> JsonStringFunction create(FunctionOfMessageEx<M, T> function, SupplierOfMessageBuilder<B> builderSupplier) {
        return new JsonStringFunction() {
            @Override
            public String apply(String jsonString, Object extra) {
                M message;
                try {
                    B builder = builderSupplier.get();
                    JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
                    message = (M) builder.build();
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                Object result;
                try {
                    result = function.apply(message, (T) extra);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    /**
     * Consumer wrapper overriding accept(String); parsing and error handling match
     * create(FunctionOfJsonObject). Success returns null, so the caller tells success from failure
     * by null versus a non-null error string.
     */
    static JsonStringFunction create(ConsumerOfJsonObject consumer) {
        return new JsonStringFunction() {
            @Override
            public String accept(String jsonString) {
                JSONObject jsonObject;
                try {
                    jsonObject = TextUtils.isEmpty(jsonString) ? null : new JSONObject(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                try {
                    consumer.accept(jsonObject);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    static <T> JsonStringFunction create(ConsumerOfJsonObjectEx<T> consumer) {
        return new JsonStringFunction() {
            @Override
            public String accept(String jsonString, Object extra) {
                JSONObject jsonObject;
                try {
                    jsonObject = TextUtils.isEmpty(jsonString) ? null : new JSONObject(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                try {
                    consumer.accept(jsonObject, (T) extra);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    static JsonStringFunction create(ConsumerOfJsonArray consumer) {
        return new JsonStringFunction() {
            @Override
            public String accept(String jsonString) {
                JSONArray jsonArray;
                try {
                    jsonArray = TextUtils.isEmpty(jsonString) ? null : new JSONArray(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                try {
                    consumer.accept(jsonArray);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    static <T> JsonStringFunction create(ConsumerOfJsonArrayEx<T> consumer) {
        return new JsonStringFunction() {
            @Override
            public String accept(String jsonString, Object extra) {
                JSONArray jsonArray;
                try {
                    jsonArray = TextUtils.isEmpty(jsonString) ? null : new JSONArray(jsonString);
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                try {
                    consumer.accept(jsonArray, (T) extra);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    /**
     * Message consumer: the message is built as in the protobuf function form, and null is
     * returned once the consumer finishes without throwing.
     */
    static <M extends Message, B extends Message.Builder> JsonStringFunction create(ConsumerOfMessage<M> consumer, SupplierOfMessageBuilder<B> builderSupplier) {
        return new JsonStringFunction() {
            @Override
            public String accept(String jsonString) {
                M message;
                try {
                    B builder = builderSupplier.get();
                    JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
                    message = (M) builder.build();
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                try {
                    consumer.accept(message);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    static <M extends Message, B extends Message.Builder, T> JsonStringFunction create(ConsumerOfMessageEx<M, T> consumer, SupplierOfMessageBuilder<B> builderSupplier) {
        return new JsonStringFunction() {
            @Override
            public String accept(String jsonString, Object extra) {
                M message;
                try {
                    B builder = builderSupplier.get();
                    JsonFormat.parser().ignoringUnknownFields().merge(jsonString, builder);
                    message = (M) builder.build();
                } catch (Exception e) {
                    return stringifyError("invalid arguments");
                }

                try {
                    consumer.accept(message, (T) extra);
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    /**
     * Takes no input and overrides get(); the supplier's value goes through stringify, and a
     * thrown exception is logged and returned as error JSON.
     */
    static JsonStringFunction create(Supplier supplier) {
        return new JsonStringFunction() {
            @Override
            public String get() {
                Object result;
                try {
                    result = supplier.get();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return stringify(result);
            }
        };
    }

    /**
     * Overrides run(); a Runnable cannot throw checked exceptions, so the catch only sees runtime
     * exceptions, and success returns null as in the consumer forms.
     */
    static JsonStringFunction create(Runnable runnable) {
        return new JsonStringFunction() {
            @Override
            public String run() {
                try {
                    runnable.run();
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    return stringifyError(e);
                }

                return null;
            }
        };
    }

    /**
     * The defaults throw so that each instance supports only the method its factory overrides; for
     * example, calling apply on an instance built from a consumer throws
     * UnsupportedOperationException.
     */
    default String apply(String jsonString) {
        throw new UnsupportedOperationException();
    }

    default String apply(String jsonString, Object extra) {
        throw new UnsupportedOperationException();
    }

    default String accept(String jsonString) {
        throw new UnsupportedOperationException();
    }

    default <T> String accept(String jsonString, Object extra) {
        throw new UnsupportedOperationException();
    }

    default String get() {
        throw new UnsupportedOperationException();
    }

    default String run() {
        throw new UnsupportedOperationException();
    }
}
