/*
 * Turns a server error code into a localized error alert. Callers pass an error code, or an
 * ApiException whose message serves as the code, along with a fallback string resource and format
 * arguments. resolveMessageResId maps each known code, ignoring letter case, to a string resource
 * and otherwise returns the fallback. showMessage formats that resource with the arguments into an
 * AlertBuilder titled with the error title, and uses the raw code as the message when the resource
 * cannot be found. isReaderLoginErrorCode separately picks out three reader login codes so callers
 * can branch on them.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import de.welralia.lookup.R;

public class ErrorMessageHelper {

    /**
     * Fills a builder the caller already holds rather than creating one, so createMessage and
     * callers with their own builder share one path. The builder is returned for chaining; nothing
     * here shows the dialog.
     */
    public static AlertBuilder showMessage(AlertBuilder builder, String errorCode, int resourceId, Object... args) {
        builder.setTitle(R.string.title_error);
        // Example: errorCode "OFFLINE" equals "offline" when case is ignored and yields
        // error_offline, while "unknown.code" or a null code yields resourceId unchanged.
        int messageId = resolveMessageResId(errorCode, resourceId);
        try {
            // The Context comes from the builder's wrapped builder, so no separate Context
            // argument is needed. getString formats the resource with args in the way
            // String.format does.
            builder.setMessage(builder.getBuilder().getContext().getString(messageId, args));
        } catch (Resources.NotFoundException error) {
            error.printStackTrace();
            builder.setMessage(errorCode);
        }
        return builder;
    }

    /**
     * The exception message is treated as the server code. A message that matches no known code,
     * or a null message, leads to the fallback resourceId.
     */
    public static AlertBuilder showExceptionMessage(Context context, ApiException error, int resourceId, Object... args) {
        return createMessage(context, error.getMessage(), resourceId, args);
    }

    /**
     * Creates a new AlertBuilder for the context and passes it through the same title and message
     * logic as showMessage.
     */
    public static AlertBuilder createMessage(Context context, String errorCode, int resourceId, Object... args) {
        final AlertBuilder builder = new AlertBuilder(context);
        return showMessage(builder, errorCode, resourceId, args);
    }

    /**
     * A linear chain of case-insensitive comparisons where the first match wins, so an unmatched
     * code is compared against every entry before the fallback is returned. The null check must
     * come first because every later test calls equalsIgnoreCase on errorCode itself.
     */
    private static int resolveMessageResId(String errorCode, int resourceId) {
        if (errorCode == null) {
            return resourceId;
        }
        if (errorCode.equalsIgnoreCase("server.not.available")) {
            return R.string.error_server_not_available;
        }
        if (errorCode.equalsIgnoreCase("login.logged.already")) {
            return R.string.login_already_logged_in_error;
        }
        if (errorCode.equalsIgnoreCase("pak.already.activated")) {
            return R.string.error_pak_already_activated;
        }
        if (errorCode.equalsIgnoreCase("bid.is.incorrect")) {
            return R.string.error_bid_is_incorrect;
        }
        if (errorCode.equalsIgnoreCase("installation.exist")) {
            return R.string.error_installation_exist;
        }
        if (errorCode.equalsIgnoreCase("forbidden.resource")) {
            return R.string.error_forbidden_resource;
        }
        if (errorCode.equalsIgnoreCase("invalid.method")) {
            return R.string.error_invalid_method;
        }
        if (errorCode.equalsIgnoreCase("reader.inactive.blocked.deleted")) {
            return R.string.reader_inactive_blocked_deleted_error;
        }
        if (errorCode.equalsIgnoreCase("reader.not.unique.email")) {
            return R.string.error_reader_email_exist;
        }
        if (errorCode.equalsIgnoreCase("reader.login.already.exists")) {
            return R.string.reader_login_already_exists_error;
        }
        if (errorCode.equalsIgnoreCase("reader.already.exists")) {
            return R.string.reader_already_exists_error;
        }
        if (errorCode.equalsIgnoreCase("mac.is.invalid")) {
            return R.string.error_mac_is_invalid;
        }
        if (errorCode.equalsIgnoreCase("ifv.is.invalid")) {
            return R.string.error_ifv_is_invalid;
        }
        if (errorCode.equalsIgnoreCase("bid.is.empty")) {
            return R.string.error_bid_is_empty;
        }
        if (errorCode.equalsIgnoreCase("login.is.empty")) {
            return R.string.error_login_is_empty;
        }
        if (errorCode.equalsIgnoreCase("license.is.empty")) {
            return R.string.error_license_is_empty;
        }
        if (errorCode.equalsIgnoreCase("username.is.empty")) {
            return R.string.error_username_is_empty;
        }
        if (errorCode.equalsIgnoreCase("gadgettype.is.empty")) {
            return R.string.error_gadgettype_is_empty;
        }
        if (errorCode.equalsIgnoreCase("email.is.invalid")) {
            return R.string.error_email_is_invalid;
        }
        if (errorCode.equalsIgnoreCase("password.is.empty")) {
            return R.string.error_password_is_empty;
        }
        if (errorCode.equalsIgnoreCase("ip.is.invalid")) {
            return R.string.error_ip_is_invalid;
        }
        // Resource names do not always mirror the code; this entry and others such as
        // repository.error, resource.error and no.picture map to differently named strings. New
        // entries have to be paired explicitly and cannot be derived from the code text.
        if (errorCode.equalsIgnoreCase("long.is.empty")) {
            return R.string.cant_get_geo_exception;
        }
        if (errorCode.equalsIgnoreCase("string.is.empty")) {
            return R.string.error_string_is_empty;
        }
        if (errorCode.equalsIgnoreCase("mac.is.not.associated.with.ifv.and.bid")) {
            return R.string.error_mac_is_not_associated_with_ifv_and_bid;
        }
        if (errorCode.equalsIgnoreCase("mac.is.not.associated.with.pak")) {
            return R.string.error_mac_is_not_associated_with_pak;
        }
        if (errorCode.equalsIgnoreCase("installation.is.not.associated.with.pak")) {
            return R.string.error_installation_is_not_associated_with_pak;
        }
        if (errorCode.equalsIgnoreCase("exceeded.limit.of.attempts.to.login")) {
            return R.string.error_exceeded_limit_of_attempts_to_login;
        }
        if (errorCode.equalsIgnoreCase("pak.with.the.same.publisher.belong.installation")) {
            return R.string.error_pak_with_the_same_publisher_belong_installation;
        }
        if (errorCode.equalsIgnoreCase("pak.is.not.belong.this.publisher")) {
            return R.string.error_pak_is_not_belong_this_publisher;
        }
        if (errorCode.equalsIgnoreCase("pak.is.not.associated.with.installation")) {
            return R.string.error_pak_is_not_associated_with_installation;
        }
        if (errorCode.equalsIgnoreCase("limit.of.mac.was.exceeded")) {
            return R.string.error_limit_of_mac_was_exceeded;
        }
        if (errorCode.equalsIgnoreCase("wrong.credentials")) {
            return R.string.error_wrong_credentials;
        }
        if (errorCode.equalsIgnoreCase("pak.is.blocked")) {
            return R.string.error_pak_is_blocked;
        }
        if (errorCode.equalsIgnoreCase("gadget.not.exist")) {
            return R.string.error_gadget_not_exist;
        }
        if (errorCode.equalsIgnoreCase("installation.not.exist")) {
            return R.string.error_installation_not_exist;
        }
        if (errorCode.equalsIgnoreCase("mac.not.found")) {
            return R.string.error_mac_not_found;
        }
        if (errorCode.equalsIgnoreCase("client.not.found")) {
            return R.string.error_client_not_found;
        }
        if (errorCode.equalsIgnoreCase("document.not.found")) {
            return R.string.error_document_not_found;
        }
        if (errorCode.equalsIgnoreCase("version.not.found")) {
            return R.string.error_version_not_found;
        }
        if (errorCode.equalsIgnoreCase("reader.not.found")) {
            return R.string.reader_not_found_error;
        }
        if (errorCode.equalsIgnoreCase("installation.cant.associated.by.ifv.and.mac")) {
            return R.string.error_installation_cant_associated_by_ifv_and_mac;
        }
        // Matching is literal apart from letter case, so the apostrophe in this code must arrive
        // exactly as written.
        if (errorCode.equalsIgnoreCase("page.doesn't.associated.with.version")) {
            return R.string.exception_page_doenot_associated;
        }
        if (errorCode.equalsIgnoreCase("no.rights")) {
            return R.string.exception_no_rights;
        }
        if (errorCode.equalsIgnoreCase("actually.date.problem.for.readrights")) {
            return R.string.exception_actially_date_problem_for_readrights;
        }
        if (errorCode.equalsIgnoreCase("no.rights.by.app")) {
            return R.string.exception_no_rights_by_app;
        }
        if (errorCode.equalsIgnoreCase("publisher.doesnt.exist")) {
            return R.string.error_publisher_doesnt_exist;
        }
        if (errorCode.equalsIgnoreCase("pak.doesnt.common")) {
            return R.string.error_pak_doesnt_common;
        }
        if (errorCode.equalsIgnoreCase("client.doesnt.exist")) {
            return R.string.error_client_doesnt_exist;
        }
        if (errorCode.equalsIgnoreCase("access.denied")) {
            return R.string.error_access_denied;
        }
        if (errorCode.equalsIgnoreCase("something.went.wrong")) {
            return R.string.toast_something_went_wrong;
        }
        if (errorCode.equalsIgnoreCase("repository.error")) {
            return R.string.storage_error;
        }
        if (errorCode.equalsIgnoreCase("smtp.server.error")) {
            return R.string.email_server_error;
        }
        if (errorCode.equalsIgnoreCase("mail.send.error")) {
            return R.string.error_email;
        }
        if (errorCode.equalsIgnoreCase("resource.error")) {
            return R.string.cannot_write_into_file;
        }
        if (errorCode.equalsIgnoreCase("no.picture")) {
            return R.string.exception_image_not_found;
        }
        if (errorCode.equalsIgnoreCase("maintenance.mode.error")) {
            return R.string.error_maintenance_mode;
        }
        if (errorCode.equalsIgnoreCase("pak.doesnt.exist")) {
            return R.string.error_pak_not_exists;
        }
        if (errorCode.equalsIgnoreCase("reactivate.pak")) {
            return R.string.reactivate_pak_error_message;
        }
        if (errorCode.equalsIgnoreCase("pak.is.bound.to.other.reader.account")) {
            return R.string.pak_is_bound_to_other_account;
        }
        if (errorCode.equalsIgnoreCase("reconnect.or.reactivate.pak")) {
            return R.string.reconnect_or_reactivate_pak;
        }
        if (errorCode.equalsIgnoreCase("offline")) {
            return R.string.error_offline;
        }
        if (errorCode.equalsIgnoreCase("reader.is.not.associated.with.installation")) {
            return R.string.reader_is_not_associated_with_installation;
        }
        if (errorCode.equalsIgnoreCase("reader.login.failed")) {
            return R.string.reader_login_failed;
        }
        if (errorCode.equalsIgnoreCase("reader.is.blocked")) {
            return R.string.reader_login_blocked;
        }
        if (errorCode.equalsIgnoreCase("reader.is.not.activated")) {
            return R.string.reader_login_not_activated;
        }
        if (errorCode.equalsIgnoreCase("reader.is.deleted")) {
            return R.string.reader_login_deleted;
        }
        // Both this code and reader.is.master, the next entry, resolve to the same message
        // resource.
        if (errorCode.equalsIgnoreCase("annotation.group.subscribed")) {
            return R.string.annotation_group_already_exists;
        }
        if (errorCode.equalsIgnoreCase("reader.is.master")) {
            return R.string.annotation_group_already_exists;
        }
        if (errorCode.equalsIgnoreCase("reader.not.logged.in")) {
            return R.string.reader_not_logged_in;
        }
        if (errorCode.equalsIgnoreCase("client.deep.link.not.found")) {
            return R.string.link_does_not_exist;
        }
        if (errorCode.equalsIgnoreCase("annotation.group.not.found")) {
            return R.string.annotation_group_not_found;
        }
        if (errorCode.equalsIgnoreCase("client.deep.link.format.error")) {
            return R.string.link_invalid;
        }
        if (errorCode.equalsIgnoreCase("reader.is.not.master")) {
            return R.string.reader_is_not_master;
        }
        if (errorCode.equalsIgnoreCase("printshop.url.malformed")) {
            return R.string.error_printshop_url_malformed;
        }
        // Compared literally, so this entry matches only the exact code text the server sends, in
        // any letter case.
        if (errorCode.equalsIgnoreCase("printshop.communicatin.error")) {
            return R.string.error_printshop_communication;
        }
        if (errorCode.equalsIgnoreCase("printshop.invalid.private.key")) {
            return R.string.error_printshop_invalid_private_key;
        }
        if (errorCode.equalsIgnoreCase("printshop.generic.error")) {
            return R.string.error_printshop_generic;
        }
        if (errorCode.equalsIgnoreCase("printshop.document.not.found")) {
            return R.string.error_printshop_document_not_found;
        }
        if (errorCode.equalsIgnoreCase("printshop.no.price.query")) {
            return R.string.error_printshop_no_price_query;
        }
        if (errorCode.equalsIgnoreCase("printshop.product.not.available")) {
            return R.string.error_printshop_product_not_available;
        }
        if (errorCode.equalsIgnoreCase("printshop.product.not.found")) {
            return R.string.error_printshop_product_not_found;
        }
        if (errorCode.equalsIgnoreCase("no.concurrent.slot")) {
            return R.string.message_no_concurrent_slot;
        }
        if (errorCode.equalsIgnoreCase("concurrent.pak.deactivategadget.not.allowed")) {
            return R.string.message_deactivate_concurrent_pak;
        }

        // Unknown codes fall back to the caller's resource, so the raw code appears only when that
        // fallback cannot be resolved either.
        return resourceId;
    }

    /**
     * Uses the exception message as the code, as showExceptionMessage does.
     */
    public static boolean isReaderLoginError(ApiException exception) {
        return isReaderLoginErrorCode(exception.getMessage());
    }

    /**
     * Comparing from the constant side means a null code returns false instead of throwing. Only
     * these three codes count; reader.is.not.activated and reader.is.deleted have messages above
     * but return false here.
     */
    public static boolean isReaderLoginErrorCode(String errorCode) {
        return "reader.is.not.associated.with.installation".equalsIgnoreCase(errorCode)
                || "reader.login.failed".equalsIgnoreCase(errorCode)
                || "reader.is.blocked".equalsIgnoreCase(errorCode);
    }

}
