/*
 * Holds a fixed set of 35 app identifiers, each a lowercase string that may contain underscores.
 */
package app.nativebridge;

import java.util.Arrays;
import java.util.HashSet;

public abstract class SuiteApps {
    /**
     * The set is a plain HashSet, so lookups are exact and case-sensitive: "pdf" is a member,
     * "PDF" is not.
     */
    public static final HashSet<String> appIds = new HashSet<>(Arrays.asList(
            "docx",
            "excel",
            "pptx",
            "pdf",
            "pdf_converter",
            "mindx",
            "mustamsakati",
            "cv_builder",
            "animate",
            "logo",
            "portrait",
            "profile",
            "cv_company",
            "product",
            "social",
            "design",
            "bg_remove",
            "highlight",
            "negative",
            "ai",
            "film",
            "sound",
            "interface",
            "cad",
            "upload_url",
            "seal",
            "qr",
            "creative_ai",
            "space_studio",
            "converter",
            "chat",
            "sparkload",
            "fonts_manager",
            "madar",
            "english_master"));
}
