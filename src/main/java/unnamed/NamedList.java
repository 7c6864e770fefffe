/*
 * Pairs a name with an ordered list of radio options and finds the checked one. Static readers
 * give package code direct access to both fields.
 */
package unnamed;

public final class NamedList {
    /** 列表的名字*/
    private String name;
    /** 所有选项的集合*/
    private ObjectList items;

    /**
     * 构造一个指定名称的集合
     * @param desc 列表的名称
     */
    public NamedList(String desc) {
        this.name = desc;
        this.items = new ObjectList();
    }

    /**
     * 找到第一个被选中的选项
     * @return 如果找到，返回之; 否则返回最后一个选项, 列表为空时返回null
     */
    public final RadioOption findFirstEntry() {
        RadioOption menu = null;
        for (int i = 0; i < items.size(); i++) {
            menu = (RadioOption) items.get(i);
            if (RadioOption.isChecked(menu)) {
                break;
            }
        }
        return menu;
    }

    /**
     * 获取构造时所用的参数(名称)
     *
     * @return 名称
     */
    public final String getName() {
        return name;
    }
    
    /**
     * Package-level access to name, matching getName. readItems returns the field itself, so
     * changes through it change this list.
     */
    static String readName(NamedList at) {
    	return at.name;
    }
    
    static ObjectList readItems(NamedList at) {
    	return at.items;
    }
}
