package kd.scm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言桥接：保存默认中文描述与资源标识，取名称时按当前语言加载
 */
public class MultiLangEnumBridge {

    /**
     * 默认描述（中文）
     */
    private final String description;

    /**
     * 资源标识
     */
    private final String resourceID;

    /**
     * 资源所属工程
     */
    private final String systemType;

    /**
     * 构造函数
     *
     * @param description 默认描述
     * @param resourceID  资源标识
     * @param systemType  资源所属工程
     */
    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * 按当前语言加载描述
     *
     * @return 多语言描述
     */
    public String loadKDString() {
        // Loaded on each call rather than stored, so one enum constant serves every language;
        // description is the default text handed to the resource manager.
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
