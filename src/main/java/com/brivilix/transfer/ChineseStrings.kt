/*
 * Supplies the Simplified Chinese text for every AppStrings member. AppLocale returns it for
 * AppLanguage.ZH, which detect also uses as its fallback. Fixed labels are constants, and
 * parameterised ones are built by string interpolation. The when expressions over TransferStatus
 * and AppError list every constant without else, so adding a constant to either enum stops
 * compilation until a message is added here.
 */
package com.brivilix.transfer

internal object ChineseStrings : AppStrings {
    override val transferTab = "传输"
    override val settingsTab = "设置"
    override val settingsTitle = "设置"
    override val language = "语言"
    override val nearbyDevices = "附近设备"
    override val refresh = "刷新"
    override val cancel = "取消"
    /**
     * The embedded newline makes the empty-list hint render as two lines.
     */
    override val noDevices = "未发现设备\n请确认对方在同一局域网并已打开应用，或点右上角刷新扫描"
    override val online = "在线"
    override val thisDevice = "本机"
    override val alias = "别名"
    override val aliasEmpty = "别名不能为空"
    override val saved = "已保存"
    override val saveAlias = "保存别名"
    override val sourcePrompt = "选择要发送的内容来源"
    override val fromGallery = "从相册选择"
    override val fromFiles = "从文件选择"
    override val transferRecords = "传输记录"
    override val noRecords = "暂无记录"
    override val sent = "发送"
    override val received = "接收"
    override val cancelTransfer = "取消传输"
    override val openContainingFolder = "打开文件所在目录"
    override val unknownSize = "未知大小"
    override val receiveFiles = "接收文件"
    override val accept = "接受"
    override val reject = "拒绝"
    override val saveToDefault = "保存到：Download/Zbox（系统默认，点我更改）"

    override fun sendTo(alias: String) = "发送到 $alias"
    override fun pendingFiles(count: Int) = "待发送 $count 个文件，点选下方设备发送"
    /**
     * Known peer type strings get Chinese labels. An unrecognised type is shown unchanged, and
     * null becomes the generic word for device.
     */
    override fun deviceType(type: String?) = when (type) {
        "desktop" -> "电脑"
        "mobile" -> "手机"
        "headless" -> "终端"
        "server" -> "服务器"
        "web" -> "网页"
        else -> type ?: "设备"
    }
    override fun fileCountSummary(count: Int, size: String) = "共 $count 个文件 · $size"
    override fun fromAlias(alias: String) = "来自：$alias"
    override fun fromPeer(alias: String) = "来自 $alias"
    override fun toAlias(alias: String) = "发往 $alias"
    override fun saveTo(name: String) = "保存到：$name"
    override fun fileWithSize(name: String, size: String) = "$name（$size）"
    override fun multiFiles(firstName: String, count: Int) = "$firstName 等 $count 个文件"
    /**
     * The branches are checked in order, and negative values fall into the first one. Integer
     * division truncates, so 7199 seconds shows as 1 hour and the leftover minutes are dropped.
     */
    override fun remaining(seconds: Long) = when {
        seconds < 60L -> "剩 $seconds 秒"
        // This branch covers 60 to 3599 seconds; for example, 125 becomes 2 minutes 5 seconds.
        seconds < 3600L -> "剩 ${seconds / 60} 分 ${seconds % 60} 秒"
        else -> "剩 ${seconds / 3600} 小时"
    }
    override fun status(status: TransferStatus) = when (status) {
        TransferStatus.WAITING -> "等待确认"
        TransferStatus.TRANSFERRING -> "传输中"
        TransferStatus.DONE -> "完成"
        TransferStatus.FAILED -> "失败"
        TransferStatus.REJECTED -> "被拒绝"
        TransferStatus.CANCELED -> "已取消"
    }
    /**
     * UNKNOWN maps to the generic transfer-failed text.
     */
    override fun error(error: AppError) = when (error) {
        AppError.FILE_SIZE_UNAVAILABLE -> "无法获取文件大小"
        AppError.CONNECT_FAILED -> "无法连接对方设备（对方可能已退出或换了网络）"
        AppError.TIMEOUT -> "连接或传输超时，请重试"
        AppError.CONNECTION_INTERRUPTED -> "连接被中断"
        AppError.HOST_NOT_FOUND -> "找不到对方设备"
        AppError.PROTOCOL_MISMATCH -> "文件内容与声明大小不符，请在相册里重新保存该图片后重试"
        AppError.NO_SPACE -> "存储空间不足"
        AppError.NO_PERMISSION -> "没有存储权限"
        AppError.SOURCE_UNREADABLE -> "无法读取源文件"
        AppError.PEER_BUSY -> "对方正忙"
        AppError.NEGOTIATION_FAILED -> "协商失败"
        AppError.PEER_REJECTED_FILE -> "对方未接受该文件"
        AppError.SESSION_CONFLICT -> "会话冲突"
        AppError.INCOMPLETE_BODY -> "传输数据不完整"
        AppError.HASH_MISMATCH -> "文件校验失败"
        AppError.UNKNOWN -> "传输失败"
    }
}
