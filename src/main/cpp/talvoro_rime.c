// libtalvoro_rime: the JNI side of com.talvoro.ime.keyboard.LibrimeNativeBridge, over librime.
#include <jni.h>
#include <rime_api.h>
#include <stdlib.h>
#include <string.h>

static int rime_set_up = 0;

static RimeApi *api(void) { return rime_get_api(); }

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

// The handle given to Kotlin is the librime session id, 0 when no session opens.
JNIEXPORT jlong JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_initialize(
    JNIEnv *env, jclass clazz, jlong requestId, jstring sharedDirectory, jstring userDirectory, jstring schemaId) {
    const char *shared = (*env)->GetStringUTFChars(env, sharedDirectory, NULL);
    const char *user = (*env)->GetStringUTFChars(env, userDirectory, NULL);
    RIME_STRUCT(RimeTraits, traits);
    traits.shared_data_dir = shared;
    traits.user_data_dir = user;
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
    // librime copies the directories; the strings are released once it is set up.
    api()->initialize(&traits);
    // Builds the schema and dictionary from the shared directory into the user directory.
    if (api()->start_maintenance(True)) api()->join_maintenance_thread();
    (*env)->ReleaseStringUTFChars(env, sharedDirectory, shared);
    (*env)->ReleaseStringUTFChars(env, userDirectory, user);

    const char *schema = (*env)->GetStringUTFChars(env, schemaId, NULL);
    RimeSessionId session = api()->create_session();
    if (session && !api()->select_schema(session, schema)) {
        api()->destroy_session(session);
        session = 0;
    }
    (*env)->ReleaseStringUTFChars(env, schemaId, schema);
    if (!session) api()->finalize();
    return (jlong) session;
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
    RimeSessionId session = (RimeSessionId) nativeHandle;
    compose(env, session, rawPinyin);
    int count = list_candidates(env, session, limit, NULL);
    jobjectArray result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    list_candidates(env, session, count, result);
    api()->clear_composition(session);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_selectCandidate(
    JNIEnv *env, jclass clazz, jlong nativeHandle, jstring rawPinyin, jint index) {
    RimeSessionId session = (RimeSessionId) nativeHandle;
    compose(env, session, rawPinyin);
    // Selecting commits what covers the whole input, and librime learns from the commit.
    Bool selected = index >= 0 && api()->select_candidate(session, (size_t) index);
    RIME_STRUCT(RimeCommit, commit);
    if (api()->get_commit(session, &commit)) api()->free_commit(&commit);
    api()->clear_composition(session);
    return selected ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talvoro_ime_keyboard_LibrimeNativeBridge_shutdown(
    JNIEnv *env, jclass clazz, jlong nativeHandle) {
    if (!nativeHandle) return;
    api()->destroy_session((RimeSessionId) nativeHandle);
    api()->finalize();
}
