/*
 * Builds every legal text the app shows, in Chinese or English, and owns the version strings that
 * LegalConsentStore compares against stored acceptance. Callers pick a language with isChinese,
 * then ask document for a type; the when dispatches to one private builder per type, and each
 * builder returns a new LegalDocument from inline literals. The two regional privacy supplements
 * reuse PRIVACY_VERSION, so they share the base policy's versioning and carry none of their own.
 */
package com.lorvilia.legal

import java.util.Locale

/**
 * A singleton with no mutable state; every call constructs new document instances rather than
 * caching them.
 */
object LegalDocuments {
    /**
     * Changing this value makes LegalConsentStore report the terms as not accepted for every user
     * who accepted an older value; the terms documents in both languages carry it.
     */
    const val TERMS_VERSION = "2026-07-17"
    /**
     * Also stamped on the two regional supplements, so bumping it re-prompts consent for the base
     * policy and supplements alike.
     */
    const val PRIVACY_VERSION = "2026-07-17"

    /**
     * Compares only the language code, so zh-CN, zh-TW and zh-Hant-HK all count as Chinese while
     * region and script are ignored; any other language falls back to English.
     */
    fun isChinese(locale: Locale = Locale.getDefault()): Boolean =
        locale.language == Locale.CHINESE.language

    /**
     * Exhaustive when over the enum with no else branch, so adding a LegalDocumentType fails to
     * compile until a builder is wired here. Example: document(US_PRIVACY, isChinese(Locale.US))
     * gets language "en", so chinese is false and it yields the English US notice.
     */
    fun document(type: LegalDocumentType, chinese: Boolean): LegalDocument = when (type) {
        LegalDocumentType.TERMS -> terms(chinese)
        LegalDocumentType.PRIVACY -> privacy(chinese)
        LegalDocumentType.EEA_UK_PRIVACY -> eeaUkPrivacy(chinese)
        LegalDocumentType.US_PRIVACY -> usPrivacy(chinese)
    }

    /**
     * Both branches set the same type and version; only title, date text and paragraphs differ by
     * language, each list holding four paragraphs.
     */
    private fun terms(chinese: Boolean): LegalDocument =
        if (chinese) {
            LegalDocument(
                type = LegalDocumentType.TERMS,
                version = TERMS_VERSION,
                title = "用户服务协议",
                effectiveDate = "2026 年 7 月 17 日",
                paragraphs = listOf(
                    "本协议适用于咖啡搭子提供的账号、设备绑定、云端对话及远程制作服务。继续使用服务即表示你同意本协议。",
                    "远程制作前，应用会展示设备、饮品与关键参数供你确认。你应确保设备周边安全、设备状态适合制作，并遵守设备制造商的安全说明。网络延迟、离线或设备故障可能使状态更新或指令执行延迟。",
                    "你可以在“我的 - 隐私与法律”查看协议、提交数据请求或删除账号。本协议不限制适用法律赋予你的消费者或隐私权利。",
                    "发布前请将运营主体、联系地址、客服与争议解决信息替换为经法律审核的正式内容。",
                ),
            )
        } else {
            LegalDocument(
                type = LegalDocumentType.TERMS,
                version = TERMS_VERSION,
                title = "Terms of Service",
                effectiveDate = "17 July 2026",
                paragraphs = listOf(
                    "These Terms govern Coffee Buddy accounts, device linking, cloud conversations and remote brewing features. By continuing to use the service, you agree to these Terms.",
                    "Before a remote brew, the app presents the device, drink and key settings for your confirmation. You are responsible for ensuring the machine and its surroundings are safe and for following the manufacturer's safety instructions. Network delay, offline status or device faults can delay status updates or commands.",
                    "You can review these Terms, submit privacy requests, or request account deletion in Profile > Privacy & Legal. Nothing in these Terms limits consumer or privacy rights that cannot be waived under applicable law.",
                    "Before release, replace the operator, address, support and dispute-resolution placeholders with counsel-approved production terms.",
                ),
            )
        }

    /**
     * Same shape as terms: four paragraphs per language, versioned by PRIVACY_VERSION, which the
     * consent check reads.
     */
    private fun privacy(chinese: Boolean): LegalDocument =
        if (chinese) {
            LegalDocument(
                type = LegalDocumentType.PRIVACY,
                version = PRIVACY_VERSION,
                title = "隐私政策",
                effectiveDate = "2026 年 7 月 17 日",
                paragraphs = listOf(
                    "我们为提供账号与咖啡机服务处理登录资料、设备标识与状态、饮品指令、聊天内容，以及你主动使用语音功能时的音频和转写文本。",
                    "我们仅为提供、保护和改进服务而使用这些数据。相机、麦克风、通知及非必要分析会在对应功能首次使用时单独请求；拒绝非必要权限不应影响文字控制等替代功能。",
                    "数据可能由云端服务提供商代表我们处理。上线前必须在此列出实际运营主体、处理商、数据存储地区、跨境传输机制、保存期限与隐私联系渠道。",
                    "你可以请求访问、更正、删除或导出数据，并撤回可选同意。删除账号会启动账号与关联个人数据的删除流程，但法律、安全或防欺诈所必需保留的数据除外。",
                ),
            )
        } else {
            LegalDocument(
                type = LegalDocumentType.PRIVACY,
                version = PRIVACY_VERSION,
                title = "Privacy Policy",
                effectiveDate = "17 July 2026",
                paragraphs = listOf(
                    "To provide account and coffee-machine services, we process sign-in information, device identifiers and status, drink commands, conversation content, and—when you choose voice input—audio and transcripts.",
                    "We use this data only to provide, secure and improve the service. Camera, microphone, notifications and non-essential analytics are requested separately when the relevant feature is used; declining non-essential permissions should not prevent text-based alternatives.",
                    "Cloud providers may process data on our behalf. Before launch, this section must name the actual controller, processors, storage locations, transfer safeguards, retention periods and privacy contact details.",
                    "You can request access, correction, deletion or export of your data and withdraw optional consent. Account deletion starts deletion of the account and associated personal data, subject to data we must retain for legal, security or fraud-prevention reasons.",
                ),
            )
        }

    /**
     * Positional arguments follow LegalDocument's declared order of type, version, title,
     * effective date, paragraphs; since title and date are both String, reordering those fields in
     * that class would swap them here without a compile error. Two paragraphs per language.
     */
    private fun eeaUkPrivacy(chinese: Boolean): LegalDocument =
        if (chinese) {
            LegalDocument(
                LegalDocumentType.EEA_UK_PRIVACY, PRIVACY_VERSION,
                "EEA / 英国隐私补充", "2026 年 7 月 17 日",
                listOf(
                    "适用于欧洲经济区和英国用户：上线前应披露每类处理活动的 GDPR/UK GDPR 合法基础、DPO 或代表联系方式、国际传输保障措施，以及访问、删除、限制、反对和数据可携权的行使方式。",
                    "非必要分析、营销或追踪不得与核心服务同意捆绑；应在收集前取得适用的有效同意。",
                ),
            )
        } else {
            LegalDocument(
                LegalDocumentType.EEA_UK_PRIVACY, PRIVACY_VERSION,
                "EEA / UK Privacy Notice", "17 July 2026",
                listOf(
                    "For EEA and UK users, the production notice must identify the GDPR/UK GDPR legal basis for each processing activity, DPO or representative contact details, international-transfer safeguards, and how to exercise access, erasure, restriction, objection and portability rights.",
                    "Non-essential analytics, marketing or tracking must not be bundled with core-service consent and require valid consent where applicable before collection.",
                ),
            )
        }

    /**
     * Each language has a single paragraph; it is versioned with PRIVACY_VERSION like the other
     * privacy texts, so it has no separate acceptance check.
     */
    private fun usPrivacy(chinese: Boolean): LegalDocument =
        if (chinese) {
            LegalDocument(
                LegalDocumentType.US_PRIVACY, PRIVACY_VERSION,
                "美国州隐私补充", "2026 年 7 月 17 日",
                listOf("适用于美国用户：生产版本应说明适用州法律下的数据访问、更正、删除及申诉路径。若构成出售、共享或定向广告，应提供“Do Not Sell or Share My Personal Information”或等效退出入口。"),
            )
        } else {
            LegalDocument(
                LegalDocumentType.US_PRIVACY, PRIVACY_VERSION,
                "US State Privacy Notice", "17 July 2026",
                listOf("For US users, the production notice must explain applicable state rights to access, correct, delete and appeal. If data is sold, shared or used for targeted advertising, provide a 'Do Not Sell or Share My Personal Information' or equivalent opt-out mechanism."),
            )
        }
}
