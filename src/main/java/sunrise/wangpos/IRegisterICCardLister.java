package sunrise.wangpos;

/** 卡已就绪（可以上电、收发 APDU） */
public interface IRegisterICCardLister {
	void ready();
}
