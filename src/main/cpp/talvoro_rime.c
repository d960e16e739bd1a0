// libtalvoro_rime: the JNI side of com.talvoro.ime.keyboard.LibrimeNativeBridge, over librime.
#include <jni.h>
#include <rime_api.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

// What initialize takes and shutdown frees; its address is the handle given to Kotlin.
typedef struct {
    RimeSessionId session;
    char *shared_directory;
    char *user_directory;
} Bridge;

static int rime_set_up = 0;

static RimeApi *api(void) { return rime_get_api(); }

static char *copy_string(JNIEnv *env, jstring value) {
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

// librime gives UTF-8; NewStringUTF reads modified UTF-8, which differs above U+FFFF.
static jstring utf8_to_jstring(JNIEnv *env, const char *text) {
    size_t length = strlen(text), count = 0;
    jchar *units = malloc((length + 1) * sizeof(jchar));
    const unsigned char *p = (const unsigned char *) text;
    while (*p) {
        unsigned int code;
        int extra;
        if (*p < 0x80) { code = *p; extra = 0; }
        else if ((*p & 0xE0) == 0xC0) { code = *p & 0x1F; extra = 1; }
        else if ((*p & 0xF0) == 0xE0) { code = *p & 0x0F; extra = 2; }
        else { code = *p & 0x07; extra = 3; }
        p++;
        for (; extra > 0 && (*p & 0xC0) == 0x80; extra--, p++) code = (code << 6) | (*p & 0x3F);
        if (code >= 0x10000) {
            code -= 0x10000;
            units[count++] = (jchar) (0xD800 + (code >> 10));
            units[count++] = (jchar) (0xDC00 + (code & 0x3FF));
        } else {
            units[count++] = (jchar) code;
        }
    }
    jstring result = (*env)->NewString(env, units, (jsize) count);
    free(units);
    return result;
}

// Starts a new composition holding rawPinyin.
static void compose(JNIEnv *env, RimeSessionId session, jstring rawPinyin) {
    const char *keys = (*env)->GetStringUTFChars(env, rawPinyin, NULL);
    api()->clear_composition(session);
    api()->simulate_key_sequence(session, keys);
    (*env)->ReleaseStringUTFChars(env, rawPinyin, keys);
}

JNIEXPORT jlong JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_initialize(
    JNIEnv *env, jclass clazz, jlong requestId, jstring sharedDirectory, jstring userDirectory, jstring schemaId) {
    Bridge *bridge = calloc(1, sizeof(Bridge));
    bridge->shared_directory = copy_string(env, sharedDirectory);
    bridge->user_directory = copy_string(env, userDirectory);

    RIME_STRUCT(RimeTraits, traits);
    traits.shared_data_dir = bridge->shared_directory;
    traits.user_data_dir = bridge->user_directory;
    traits.distribution_name = "Talvoro";
    traits.distribution_code_name = "talvoro";
    traits.distribution_version = "1";
    traits.app_name = "rime.talvoro";
    traits.min_log_level = 2;
    // setup starts librime's logging, which may happen once a process.
    if (!rime_set_up) {
        api()->setup(&traits);
        rime_set_up = 1;
    }
    api()->initialize(&traits);
    // Builds the schema and dictionary from the shared directory into the user directory.
    if (api()->start_maintenance(True)) api()->join_maintenance_thread();

    char *schema = copy_string(env, schemaId);
    bridge->session = api()->create_session();
    if (bridge->session && !api()->select_schema(bridge->session, schema)) {
        api()->destroy_session(bridge->session);
        bridge->session = 0;
    }
    free(schema);
    if (!bridge->session) {
        api()->finalize();
        free(bridge->shared_directory);
        free(bridge->user_directory);
        free(bridge);
        return 0;
    }
    return (jlong) (intptr_t) bridge;
}

// Counts the first `limit` candidates of the composition and, given an array, fills it with them.
static int list_candidates(JNIEnv *env, RimeSessionId session, jint limit, jobjectArray out) {
    int count = 0;
    RimeCandidateListIterator iterator = {0};
    if (limit > 0 && api()->candidate_list_begin(session, &iterator)) {
        while (count < limit && api()->candidate_list_next(&iterator)) {
            if (out) {
                jstring text = utf8_to_jstring(env, iterator.candidate.text);
                (*env)->SetObjectArrayElement(env, out, count, text);
                (*env)->DeleteLocalRef(env, text);
            }
            count++;
        }
        api()->candidate_list_end(&iterator);
    }
    return count;
}

JNIEXPORT jobjectArray JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_query(
    JNIEnv *env, jclass clazz, jlong nativeHandle, jstring rawPinyin, jint limit) {
    Bridge *bridge = (Bridge *) (intptr_t) nativeHandle;
    compose(env, bridge->session, rawPinyin);
    int count = list_candidates(env, bridge->session, limit, NULL);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    list_candidates(env, bridge->session, count, result);
    api()->clear_composition(bridge->session);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_selectCandidate(
    JNIEnv *env, jclass clazz, jlong nativeHandle, jstring rawPinyin, jint index) {
    Bridge *bridge = (Bridge *) (intptr_t) nativeHandle;
    compose(env, bridge->session, rawPinyin);
    // Selecting commits what covers the whole input, and librime learns from the commit.
    Bool selected = index >= 0 && api()->select_candidate(bridge->session, (size_t) index);
    RIME_STRUCT(RimeCommit, commit);
    if (api()->get_commit(bridge->session, &commit)) api()->free_commit(&commit);
    api()->clear_composition(bridge->session);
    return selected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_shutdown(
    JNIEnv *env, jclass clazz, jlong nativeHandle) {
    Bridge *bridge = (Bridge *) (intptr_t) nativeHandle;
    if (!bridge) return;
    api()->destroy_session(bridge->session);
    api()->finalize();
    free(bridge->shared_directory);
    free(bridge->user_directory);
    free(bridge);
}
